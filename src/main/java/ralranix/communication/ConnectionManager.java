/*
 * Holds one shared instance that caps how many HttpConnection runs go at once. push queues a
 * connection and starts the oldest queued one on a new thread while fewer than MAX_CONNECTIONS are
 * active. didComplete frees a slot and starts the next one. startNext is reached only from the
 * synchronized methods, so both lists are only touched under the instance lock.
 */
package ralranix.communication;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class ConnectionManager {

    static final int MAX_CONNECTIONS = 5;

    private static ConnectionManager instance;

    private ArrayList<HttpConnection> active = new ArrayList<HttpConnection>();
    private ArrayList<HttpConnection> queue = new ArrayList<HttpConnection>();

    public static synchronized ConnectionManager getInstance() {
        if (instance == null)
            instance = new ConnectionManager();
        return instance;
    }

    public synchronized void push(HttpConnection connection) {
        queue.add(connection);
        if (active.size() < MAX_CONNECTIONS)
            startNext();
    }

    private void startNext() {
        if (!queue.isEmpty()) {
            HttpConnection next = queue.remove(0);
            active.add(next);
            new Thread(next).start();
        }
    }

    /**
     * Must be called once for each started connection; otherwise its slot stays taken and queued
     * connections wait longer or never start.
     */
    public synchronized void didComplete(HttpConnection connection) {
        active.remove(connection);
        startNext();
    }

    public static String parseQueryString(List<NameValuePair> data) {
        // For a={"x":1} and b=c d this gives "?a=%7B%22x%22%3A1%7D&b=c+d"; an empty list gives
        // just "?".
        return "?" + URLEncodedUtils.format(data, "UTF-8");
    }
}
