// Stand-in for the member portal's web service, which can't be had here: it serves the two push-token
// calls that ralranix.communication.Communication sends, on 127.0.0.1, for the members given at start.
// Run: java stubs/PortalServer.java PORT USER:PASSWORD:MEMBERID ...

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PortalServer {

    static final int SUCCSESS = 0;
    static final int WRONG_PW = 27;
    static final int NOT_LOGED_IN = 17;
    static final String EncryptPassword = "password";

    static final Map<String, String[]> members = new HashMap<>(); // user -> {password, member id}
    static final Map<String, Map<String, String>> tokens = new HashMap<>(); // member id -> device -> token

    public static void main(String[] args) throws IOException {
        for (int i = 1; i < args.length; i++) {
            String[] member = args[i].split(":", 3);
            members.put(member[0], new String[]{member[1], member[2]});
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/Account/LoginPostFireBaseToken", exchange -> answer(exchange, true));
        server.createContext("/Account/LoginRemoveFireBaseToken", exchange -> answer(exchange, false));
        server.start();
        System.out.println("portal stand-in on http://127.0.0.1:" + args[0] + " with " + members.size() + " member(s)");
    }

    static synchronized void answer(HttpExchange exchange, boolean register) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2)
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        String user = decrypt(form.get("UserName"));
        String device = decrypt(form.get("DeviceUUID"));
        String memberId = form.get("MemberSysId");
        String[] member = members.get(user);

        String reply;
        if (member == null || !member[0].equals(decrypt(form.get("Password")))) {
            reply = "{\"ErrorCode\":" + WRONG_PW + "}";
        } else if (!member[1].equals(memberId)) {
            reply = "{\"ErrorCode\":" + NOT_LOGED_IN + "}";
        } else {
            Map<String, String> devices = tokens.computeIfAbsent(memberId, id -> new HashMap<>());
            if (register)
                devices.put(device, decrypt(form.get("FiraBaseToken")));
            else
                devices.remove(device);
            reply = "{\"ErrorCode\":" + SUCCSESS + ",\"Devices\":" + devices.size() + "}";
        }
        System.out.println((register ? "PostFireBaseToken" : "RemoveFireBaseToken") + " member=" + memberId
                + " device=" + device + " -> " + reply);

        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    // The field encoding of StaticClass.Cryptography_Android: AES/CBC/PKCS5Padding, the key's first 16 bytes as key and IV, Base64.
    static String decrypt(String text) {
        if (text == null)
            return null;
        try {
            byte[] keyBytes = new byte[16];
            byte[] b = EncryptPassword.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(b, 0, keyBytes, 0, Math.min(b.length, keyBytes.length));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
