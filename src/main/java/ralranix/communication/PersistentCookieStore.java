/*
 * Keeps cookies in an in-memory BasicCookieStore and mirrors them to a private SharedPreferences
 * file so they outlive the process. The constructor loads every stored entry and then drops
 * expired ones. Each change (adding, clearing, clearing expired cookies) rewrites the whole file
 * from the current cookie list.
 */
package ralranix.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

public class PersistentCookieStore implements CookieStore {

    private static final String COOKIE_PREFS = "CookiePrefsFile";

    private final BasicCookieStore cookies = new BasicCookieStore();
    private final SharedPreferences prefs;

    public PersistentCookieStore(Context context) {
        // With a null context prefs stays null, so the store works in memory only and save does
        // nothing.
        prefs = context == null ? null : context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            for (Object saved : prefs.getAll().values()) {
                try {
                    // Each stored value is a Base64 string of a Java-serialized cookie; an entry
                    // that fails to decode or cast is logged and skipped, not fatal.
                    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode((String) saved, Base64.DEFAULT)));
                    cookies.addCookie((Cookie) in.readObject());
                } catch (Exception e) {
                    Log.i("PersistentCookieStore", e.toString());
                }
            }
            // Expired cookies are dropped right after loading, and if any were dropped the file is
            // rewritten without them.
            clearExpired(new Date());
        }
    }

    public synchronized void addCookie(Cookie cookie) {
        cookies.addCookie(cookie);
        save();
    }

    public List<Cookie> getCookies() {
        return cookies.getCookies();
    }

    public synchronized boolean clearExpired(Date date) {
        boolean cleared = cookies.clearExpired(date);
        if (cleared)
            save();
        return cleared;
    }

    public synchronized void clear() {
        cookies.clear();
        save();
    }

    private void save() {
        if (prefs == null)
            return;
        // Clearing the editor first means cookies that were removed from memory don't linger in
        // the file.
        SharedPreferences.Editor editor = prefs.edit().clear();
        int i = 0;
        for (Cookie cookie : cookies.getCookies()) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bytes);
                out.writeObject(cookie);
                out.close();
                // i grows only after a cookie has serialized, so keys stay 0, 1, 2… with no gaps
                // even when one cookie fails and is skipped.
                editor.putString(String.valueOf(i++), Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
            } catch (Exception e) {
                Log.i("PersistentCookieStore", e.toString());
            }
        }
        // commit writes synchronously on the calling thread, inside the caller's lock.
        editor.commit();
    }
}
