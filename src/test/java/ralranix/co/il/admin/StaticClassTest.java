/*
 * Robolectric tests for StaticClass helpers against the test application context. They cover the
 * stored login values and their deletion, the Encrypt/Decrypt round trip, the arguments built for
 * the push-token requests, and getID uniqueness across two threads.
 */
package ralranix.co.il.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ralranix.co.il.admin.StaticClass.Cryptography_Android;

@RunWith(RobolectricTestRunner.class)
public class StaticClassTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storesTheLoginUntilAllIsDeleted() {
        StaticClass.SetUserFromShared(context, "dana");
        StaticClass.SetPassFromShared(context, "secret");
        StaticClass.SetMemberIDFromShared(context, "77");
        StaticClass.SetURLFromShared(context, "https://portal.test");
        StaticClass.setFireBaseToken(context, "tok-1");

        assertEquals("dana", StaticClass.GetUserFromShared(context));
        assertEquals("secret", StaticClass.GetPassFromShared(context));
        assertEquals("77", StaticClass.GetMemberIDFromShared(context));
        assertEquals("https://portal.test", StaticClass.GetURLFromShared(context));
        assertEquals("tok-1", StaticClass.GetTOKENFromShared(context));

        // deleteAllShared must clear all five values, the push token included, so each getter then
        // returns null.
        StaticClass.deleteAllShared(context);
        assertNull(StaticClass.GetUserFromShared(context));
        assertNull(StaticClass.GetPassFromShared(context));
        assertNull(StaticClass.GetMemberIDFromShared(context));
        assertNull(StaticClass.GetURLFromShared(context));
        assertNull(StaticClass.GetTOKENFromShared(context));
    }

    @Test
    public void decryptsOnlyWithTheSameKey() throws Exception {
        // Hebrew text mixed with ASCII checks that non-ASCII characters survive the round trip.
        String sealed = Cryptography_Android.Encrypt("שלום token", StaticClass.EncryptPassword);

        assertNotEquals("שלום token", sealed);
        assertEquals("שלום token", Cryptography_Android.Decrypt(sealed, StaticClass.EncryptPassword));
        // Any exception type passes; a different key must fail instead of returning some other
        // text.
        assertThrows(Exception.class, () -> Cryptography_Android.Decrypt(sealed, "another key"));
    }

    @Test
    public void buildsTheTokenArgumentsWithSecretsEncrypted() throws Exception {
        // ANDROID_ID is set through Robolectric so DeviceUUID has a known value to compare.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-9");
        StaticClass.SetUserFromShared(context, "dana");
        StaticClass.SetPassFromShared(context, "secret");
        StaticClass.SetMemberIDFromShared(context, "77");
        StaticClass.setFireBaseToken(context, "tok-1");

        // Pairs go into a map so the checks don't depend on order; a repeated name would collapse
        // into one entry, which the size check of six would catch.
        Map<String, String> args = new HashMap<String, String>();
        for (NameValuePair pair : StaticClass.GetArgsFirebaseToeknToserver(context)) {
            args.put(pair.getName(), pair.getValue());
        }

        assertEquals(6, args.size());
        // User name, password, device id and token are expected to be encrypted with
        // StaticClass.EncryptPassword, while OSID and MemberSysId go as plain text.
        assertEquals("dana", decrypt(args.get("UserName")));
        assertEquals("secret", decrypt(args.get("Password")));
        assertEquals("device-9", decrypt(args.get("DeviceUUID")));
        assertEquals("tok-1", decrypt(args.get("FiraBaseToken")));
        assertEquals("1", args.get("OSID"));
        assertEquals("77", args.get("MemberSysId"));
    }

    @Test
    public void neverGivesTheSameIdTwice() throws Exception {
        // A concurrent set because both threads add at once; 2000 distinct values from 2 × 1000
        // calls means no ID repeated within or across threads.
        final Set<Integer> ids = ConcurrentHashMap.newKeySet();
        Runnable take = () -> {
            for (int i = 0; i < 1000; i++) {
                ids.add(StaticClass.getID());
            }
        };
        Thread other = new Thread(take);
        other.start();
        // The test thread takes IDs at the same time as the other thread, so the two calls race on
        // getID.
        take.run();
        other.join();

        assertEquals(2000, ids.size());
    }

    private static String decrypt(String text) throws Exception {
        return Cryptography_Android.Decrypt(text, StaticClass.EncryptPassword);
    }
}
