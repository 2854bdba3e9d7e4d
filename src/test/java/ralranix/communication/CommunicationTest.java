/*
 * Robolectric tests for Communication, HttpConnection and ConnectionManager, run against an
 * in-process com.sun HttpServer. The server records each request as one string, waits 50 ms, and
 * replies with the current answer bytes while counting how many requests overlap. HttpConnection
 * results come as Handler messages on the main looper, which the test only sees once waitFor idles
 * that looper. Communication results come through a CommunicationProtocol lambda. Setup points
 * StaticClass.WS_URL at the server and stores a known login, member id, device id and token before
 * each test.
 */
package ralranix.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ralranix.co.il.admin.StaticClass;

/** The jobs that go over HTTP, against a local server that stands for the portal. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because server pool threads add while the test thread reads and removes.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>()); // "METHOD uri|content type|cookie|body"
    /**
     * Each entry is {msg.what, msg.obj}, added only when the main looper delivers a message to
     * handler.
     */
    private final List<Object[]> messages = new ArrayList<Object[]>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(new Object[]{msg.what, msg.obj});
        }
    };
    private HttpServer server;
    private String base;
    /**
     * Volatile because tests swap it on their own thread while server threads read it; by default
     * it is a success JSON with Devices 1.
     */
    private volatile byte[] answer = "{\"ErrorCode\":0,\"Devices\":1}".getBytes(StandardCharsets.UTF_8);
    /**
     * running counts requests being served now; mostRunning keeps its highest value for the
     * throttling check.
     */
    private final AtomicInteger running = new AtomicInteger();
    private final AtomicInteger mostRunning = new AtomicInteger();

    @Before
    public void startPortal() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the server handle several requests at once; with one thread the
        // overlap count could never pass one and the throttling test would prove nothing.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The token tests expect the request path to be WS_URL's path followed by the call name,
        // such as /Account/LoginPostFireBaseToken.
        StaticClass.WS_URL = base + "/Account/Login";
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-9");
        StaticClass.SetUserFromShared(context, "dana");
        StaticClass.SetPassFromShared(context, "secret");
        StaticClass.SetMemberIDFromShared(context, "77");
        StaticClass.setFireBaseToken(context, "tok-1");
    }

    @After
    public void stopPortal() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws java.io.IOException {
        // Raises the peak to the current count when it is higher.
        mostRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "|"
                + exchange.getRequestHeaders().getFirst("Content-Type") + "|"
                + exchange.getRequestHeaders().getFirst("Cookie") + "|" + body);
        if (exchange.getRequestURI().getPath().equals("/login")) {
            // Only /login sets a session cookie, which the cookie test expects the next request to
            // send back.
            exchange.getResponseHeaders().add("Set-Cookie", "session=s1; Path=/");
        }
        try {
            // The pause keeps each request open long enough for others to overlap it, so running
            // would climb past MAX_CONNECTIONS if more were let through.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        running.decrementAndGet();
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper each time so posted
     * messages get delivered; fails with "timed out" if done is still false.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Sends one Communication request with the token arguments, waits for its callback, checks
     * that the callback names the same function, and returns {function, error code, JSON}.
     */
    private Object[] send(Communication.functionSent func) throws InterruptedException {
        final List<Object[]> responses = new ArrayList<Object[]>();
        new Communication((f, errorCode, obj) -> responses.add(new Object[]{f, errorCode, obj}), context)
                .sendRequest(StaticClass.GetArgsFirebaseToeknToserver(context), func);
        waitFor(() -> !responses.isEmpty());
        assertEquals(func, responses.get(0)[0]);
        return responses.get(0);
    }

    @Test
    public void registersThePushToken() throws Exception {
        // The server's ErrorCode 27 is expected to come back as WRONG_PW, with the JSON passed
        // through unchanged.
        answer = "{\"ErrorCode\":27}".getBytes(StandardCharsets.UTF_8);
        Object[] response = send(Communication.functionSent.POST_FIREBASE_TOKEN);

        assertEquals(Communication.WRONG_PW, response[1]);
        assertEquals(27, ((JSONObject) response[2]).getInt("ErrorCode"));
        String request = requests.get(0);
        assertTrue(request, request.startsWith("POST /Account/LoginPostFireBaseToken|application/x-www-form-urlencoded"));
        // Checks the plain-text fields and their order ahead of the encrypted token in the form
        // body.
        assertTrue(request, request.contains("OSID=1&MemberSysId=77&FiraBaseToken="));

        // A body that isn't JSON is still expected to count as success, wrapped in a JSON object
        // whose Data field holds the raw text.
        answer = "Saved".getBytes(StandardCharsets.UTF_8);
        response = send(Communication.functionSent.POST_FIREBASE_TOKEN);
        assertEquals(Communication.SUCCSESS, response[1]);
        assertEquals("Saved", ((JSONObject) response[2]).getString("Data"));

        // With the server stopped the connection fails, which must map to COM_ERROR and a null
        // object.
        server.stop(0);
        response = send(Communication.functionSent.POST_FIREBASE_TOKEN);
        assertEquals(Communication.COM_ERROR, response[1]);
        assertNull(response[2]);
    }

    @Test
    public void removesThePushToken() throws Exception {
        Object[] response = send(Communication.functionSent.POST_REMOVE_FIREBASE_TOKEN);

        assertEquals(Communication.SUCCSESS, response[1]);
        assertEquals(1, ((JSONObject) response[2]).getInt("Devices"));
        assertTrue(requests.get(0).startsWith("POST /Account/LoginRemoveFireBaseToken|"));
    }

    @Test
    public void sendsEachMethodAndHandsTheAnswerOn() throws Exception {
        List<NameValuePair> pairs = Arrays.<NameValuePair>asList(
                new BasicNameValuePair("a", "{\"x\":1}"), new BasicNameValuePair("b", "c d"));
        answer = "first line\nsecond".getBytes(StandardCharsets.UTF_8);

        // Each method is sent only after the previous one has been checked, so requests.remove(0)
        // in expect always takes this method's request.
        new HttpConnection(handler, context).get(base + "/g" + ConnectionManager.parseQueryString(pairs));
        // parseQueryString percent-encodes the braces, quotes and colon of the JSON and turns the
        // space into +.
        expect("GET /g?a=%7B%22x%22%3A1%7D&b=c+d|null|null|");
        new HttpConnection(handler, context).post(base + "/p", pairs);
        expect("POST /p|application/x-www-form-urlencoded; charset=UTF-8|null|a=%7B%22x%22%3A1%7D&b=c+d");
        new HttpConnection(handler, context).put2(base + "/u", pairs);
        // put2 and delete are expected to send no content type and an empty body.
        expect("PUT /u|null|null|");
        new HttpConnection(handler, context).delete(base + "/d");
        expect("DELETE /d|null|null|");
        new HttpConnection(handler, context).postjson(base + "/j", pairs);
        // postjson is expected to send only the {"x":1} value, as application/json.
        expect("POST /j|application/json|null|{\"x\":1}");
        new HttpConnection(handler, context).POSTAUTH(base + "/a", pairs);
        expect("POST /a|application/x-www-form-urlencoded; charset=UTF-8|null|a=%7B%22x%22%3A1%7D&b=c+d");
        new HttpConnection(handler, context).postSOAP(base + "/s", "<x>1</x>");
        expect("POST /s|text/xml|null|<x>1</x>");

        server.stop(0);
        // After the server stops, a GET gives DID_START and then DID_ERROR carrying the
        // IOException as the message object.
        new HttpConnection(handler, context).get(base + "/gone");
        waitFor(() -> messages.size() == 2);
        assertEquals(HttpConnection.DID_ERROR, messages.get(1)[0]);
        assertTrue(messages.get(1)[1] instanceof java.io.IOException);
    }

    private void expect(String request) throws InterruptedException {
        // Each request must give exactly two messages, DID_START then DID_SUCCEED with the body as
        // a String; only its first line is checked.
        waitFor(() -> messages.size() == 2);
        assertEquals(request, requests.remove(0));
        assertEquals(HttpConnection.DID_START, messages.get(0)[0]);
        assertEquals(HttpConnection.DID_SUCCEED, messages.get(1)[0]);
        assertTrue(((String) messages.get(1)[1]).startsWith("first line"));
        messages.clear();
    }

    @Test
    public void downloadsAnImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3 × 2 PNG is served so the decoded Bitmap's size can be checked.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        answer = png.toByteArray();

        new HttpConnection(handler, context).bitmap(base + "/image.png");
        waitFor(() -> messages.size() == 2);

        Bitmap bitmap = (Bitmap) messages.get(1)[1];
        assertEquals(HttpConnection.DID_SUCCEED, messages.get(1)[0]);
        assertEquals(3, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
    }

    @Test
    public void sendsTheCookieThatAnAnswerSet() throws Exception {
        new HttpConnection(handler, context).get(base + "/login");
        waitFor(() -> messages.size() == 2);
        new HttpConnection(handler, context).get(base + "/next");
        waitFor(() -> messages.size() == 4);

        // The cookie set by /login must be kept and sent back with the next GET.
        assertEquals("GET /next|null|session=s1|", requests.get(1));

        // A connection built without a context is expected to send no cookie, even though one was
        // set before.
        new HttpConnection().get(base + "/without-context");
        // Waits on the server's record instead of messages, because this connection was given no
        // handler.
        waitFor(() -> requests.size() == 3);
        assertEquals("GET /without-context|null|null|", requests.get(2));
    }

    @Test
    public void runsAFewAtATimeUntilAllComplete() throws Exception {
        // 5 × 2 + 1 = 11 requests, so the queue has to drain through more than two full rounds of
        // slots.
        int count = ConnectionManager.MAX_CONNECTIONS * 2 + 1;
        for (int i = 0; i < count; i++) {
            new HttpConnection(handler, context).get(base + "/q" + i);
        }
        waitFor(() -> messages.size() == 2 * count);

        assertEquals(count, requests.size());
        // The server's peak overlap shows that no more than MAX_CONNECTIONS requests ran at once.
        assertTrue(mostRunning.get() <= ConnectionManager.MAX_CONNECTIONS);
    }
}
