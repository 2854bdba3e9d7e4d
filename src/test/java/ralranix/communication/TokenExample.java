/*
 * Fills the stored login, member id, token and ANDROID_ID from system properties, points WS_URL at
 * the given portal, and prints every callback. It asserts nothing, so it passes whatever the
 * portal answers, and it only reports what comes back.
 */
package ralranix.communication;

import android.content.Context;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ralranix.co.il.admin.StaticClass;

/**
 * Registers and then removes a push token at the portal, as the app does. Left out of `mvn -B test`; run with
 * mvn -q test -Dtest=TokenExample -Dportal=http://127.0.0.1:PORT -Duser=... -Dpass=... -Dmember=... -Dtoken=... -Ddevice=...
 */
@RunWith(RobolectricTestRunner.class)
public class TokenExample {

    @Test
    public void registerAndRemoveTheToken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("device"));
        StaticClass.SetUserFromShared(context, System.getProperty("user"));
        StaticClass.SetPassFromShared(context, System.getProperty("pass"));
        StaticClass.SetMemberIDFromShared(context, System.getProperty("member"));
        StaticClass.setFireBaseToken(context, System.getProperty("token"));
        // The same /Account/Login suffix as in CommunicationTest, so the calls are expected to
        // reach /Account/LoginPostFireBaseToken and /Account/LoginRemoveFireBaseToken.
        StaticClass.WS_URL = System.getProperty("portal") + "/Account/Login";

        final List<Communication.functionSent> answered = new ArrayList<Communication.functionSent>();
        CommunicationProtocol printer = (func, errorCode, obj) -> {
            System.out.println(func + " -> ErrorCode " + errorCode + ": " + obj);
            answered.add(func);
        };
        // Each call waits for its own callback before the next one is sent, so removal is sent
        // after the registration callback has come back, or after the wait for it has run out.
        for (Communication.functionSent func : new Communication.functionSent[]{
                Communication.functionSent.POST_FIREBASE_TOKEN, Communication.functionSent.POST_REMOVE_FIREBASE_TOKEN}) {
            new Communication(printer, context).sendRequest(StaticClass.GetArgsFirebaseToeknToserver(context), func);
            // Waits up to 1500 × 20 ms (about 30 s) per call, idling the main looper so callbacks
            // posted there can run, and moves on without failing if no answer comes.
            for (int i = 0; i < 1500 && !answered.contains(func); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
        }
        // Wipes the stored login afterwards so the credentials given on the command line don't
        // stay behind in the test context.
        StaticClass.deleteAllShared(context);
    }
}
