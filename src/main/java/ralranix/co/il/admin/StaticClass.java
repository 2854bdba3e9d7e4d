/*
 * Keeps the app's login state in one private SharedPreferences file and turns it into the form
 * pairs sent with a push-token request. Static setters and getters each read or write a single key
 * of that file. GetArgsFirebaseToeknToserver reads the user name, password, member id and token
 * back, runs most of them through Cryptography_Android.Encrypt with the fixed key string, and adds
 * the device's ANDROID_ID. Values must be stored through the setters before the pairs are built,
 * because encrypting a missing value stops the list early. getID hands out increasing numbers from
 * a process-wide counter.
 */
package ralranix.co.il.admin;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class StaticClass {
    /**
     * SERVER is not final, but WS_URL is built from it once, when the class is initialized, so
     * reassigning SERVER later leaves WS_URL on the old host.
     */
    public static String SERVER = "https://admin.memberportal.example";

    public static String WS_URL = SERVER + "/Account/Login";

    public static final String BussinessNum = "2815";

    public static final String PushMessage = "PUSH_MESSAGE";

    public static final String EncryptPassword = "password";

    /**
     * Every key below lives in this one preferences file, so deleteAllShared removes all of them,
     * the push token included.
     */
    public static final String MY_PREFS_NAME = "MyPrefsFile";
    public static final String User_SharedPrefs = "User";
    public static final String Pass_SharedPrefs = "Pass";
    public static final String MemberID_SharedPrefs = "MemberID";
    public static final String URL_SharedPrefs = "URL";

    public static final String FIREBASETOKEN_SharedPrefs = "TOKEN";


    /**
     * Each setter writes with commit(), which blocks the calling thread until the value is on
     * disk, so a getter called right after sees it.
     */
    public static void SetUserFromShared(Context context, String User) {
        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(User_SharedPrefs, User);
        editor.commit();
    }

    /**
     * Like every getter here, returns null when the key was never written or has been cleared by
     * deleteAllShared.
     */
    public static String GetUserFromShared(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        String User = prefs.getString(User_SharedPrefs, null);
        return User;
    }

    public static void SetPassFromShared(Context context, String Pass) {
        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Pass_SharedPrefs, Pass);
        editor.commit();
    }

    public static String GetPassFromShared(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        String Pass = prefs.getString(Pass_SharedPrefs, null);
        return Pass;
    }

    public static void SetMemberIDFromShared(Context context, String MemberID) {
        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(MemberID_SharedPrefs, MemberID);
        editor.commit();
    }

    public static String GetMemberIDFromShared(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        String MemberID = prefs.getString(MemberID_SharedPrefs, null);
        return MemberID;
    }

    public static void deleteAllShared(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
    }

    public static void SetURLFromShared(Context context, String url) {
        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(URL_SharedPrefs, url);
        editor.commit();
    }

    public static String GetURLFromShared(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        String url = prefs.getString(URL_SharedPrefs, null);
        return url;
    }

    public static void setFireBaseToken(Context context, String token) {
        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(FIREBASETOKEN_SharedPrefs, token);
        editor.commit();
    }

    public static String GetTOKENFromShared(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        String Token = prefs.getString(FIREBASETOKEN_SharedPrefs, null);
        return Token;
    }

    /**
     * Encrypt needs a non-null text, so a missing stored value throws. The catch then ends the
     * filling, and the list comes back holding only the pairs added before the failure. For
     * example, with no stored password it holds just UserName. OSID and MemberSysId are sent as
     * plain text.
     */
    public static List<NameValuePair> GetArgsFirebaseToeknToserver(final Context context) {
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            data.add(new BasicNameValuePair("UserName", Cryptography_Android.Encrypt(StaticClass.GetUserFromShared(context), StaticClass.EncryptPassword)));
            data.add(new BasicNameValuePair("Password", Cryptography_Android.Encrypt(StaticClass.GetPassFromShared(context), StaticClass.EncryptPassword)));
            data.add(new BasicNameValuePair("DeviceUUID", Cryptography_Android.Encrypt(android_id, StaticClass.EncryptPassword)));
            data.add(new BasicNameValuePair("OSID", "1"));
            data.add(new BasicNameValuePair("MemberSysId", StaticClass.GetMemberIDFromShared(context)));
            data.add(new BasicNameValuePair("FiraBaseToken", Cryptography_Android.Encrypt(StaticClass.GetTOKENFromShared(context), StaticClass.EncryptPassword)));
        } catch (Exception e) {

        }

        return data;
    }

    /**
     * Starts from 0 each time the process starts, so the numbers are unique only within one run.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);

    /**
     * Returns 1, 2, 3 and so on atomically, so concurrent callers never get the same number; after
     * Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
     */
    public static int getID() {
        return counter.incrementAndGet();
    }

    /**
     * AES in CBC mode with PKCS5 padding, with text as UTF-8 and ciphertext as Base64. Both
     * methods build the cipher parameters from the key string in the same way, so Decrypt reverses
     * Encrypt only when given the same key string.
     */
    public static class Cryptography_Android {
        public static String Decrypt(String text, String key) throws Exception {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key's UTF-8 bytes are copied into a 16-byte AES-128 buffer. Longer keys are cut
            // to 16 bytes and shorter ones are padded with zero bytes, so an 8-character ASCII key
            // fills bytes 0-7 and leaves 8-15 at zero.
            byte[] keyBytes = new byte[16];
            byte[] b = key.getBytes("UTF-8");
            int len = b.length;
            if (len > keyBytes.length) len = keyBytes.length;
            System.arraycopy(b, 0, keyBytes, 0, len);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(keyBytes);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            byte[] results;
            try {
                // Base64.DEFAULT decoding accepts the line breaks Encrypt adds. A wrong key or
                // damaged text usually fails the padding check here; the exception is logged, then
                // rethrown to the caller.
                results = cipher.doFinal(Base64.decode(text, Base64.DEFAULT)); // Decrypt
            } catch (Exception e) {
                Log.i("Erron in Decryption", e.toString());
                throw e;
            }
            return new String(results, "UTF-8"); // it returns the result as a String
        }

        public static String Encrypt(String text, String key) throws Exception {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] keyBytes = new byte[16];
            byte[] b = key.getBytes("UTF-8");
            int len = b.length;
            if (len > keyBytes.length) len = keyBytes.length;
            System.arraycopy(b, 0, keyBytes, 0, len);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(keyBytes);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            // Padding rounds up to the next 16-byte block and adds a whole block when the text is
            // already aligned: 5 bytes of text give 16 bytes of ciphertext, and 16 bytes give 32.
            byte[] results = cipher.doFinal(text.getBytes("UTF-8"));
            // Base64.DEFAULT wraps lines at 76 characters and ends with a newline, so 16 cipher
            // bytes become 24 characters plus a line break.
            return Base64.encodeToString(results, Base64.DEFAULT);
        }
    }
}
