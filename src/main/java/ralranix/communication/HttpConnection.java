/*
 * Performs one HTTP request per instance and reports the outcome as Handler messages. A caller
 * picks a verb through get, post, postjson, POSTAUTH, postSOAP, put, put2, delete or bitmap. Each
 * of these records the method number, URL and body, then pushes the instance onto the
 * ConnectionManager singleton. run, the Runnable entry point, builds a fresh Apache HttpClient
 * with a persistent cookie store and sends DID_START. It then executes the request and sends
 * DID_SUCCEED with the body text or a Bitmap, or DID_ERROR with the exception, and finally calls
 * ConnectionManager.didComplete. The nested trust classes pass certificate and hostname checks to
 * the platform defaults.
 */
package ralranix.communication;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpConnection implements Runnable {

    /**
     * Request method numbers stored in method. They share values with the DID_* message codes
     * below (GET and DID_START are both 0), but these select the request, while DID_* values are a
     * Message's what field.
     */
    private static final int GET = 0;
    private static final int POST = 1;
    private static final int PUT = 2;
    private static final int DELETE = 3;
    private static final int POSTJSON = 4;
    private static final int POSTAUTH = 6;
    private static final int GETAUTH = 7;
    private static final int GETAUTH2 = 8;
    private static final int BITMAP = 5;

    /**
     * POST_SOAP is a method number, not a message code. DID_SUCCEED200 is declared for receivers
     * to match, but run itself sends only DID_START, DID_SUCCEED and DID_ERROR.
     */
    public static final int POST_SOAP = -1;
    public static final int DID_START = 0;
    public static final int DID_ERROR = 1;
    public static final int DID_SUCCEED = 2;
    public static final int DID_SUCCEED200 = 200;
    private int method;
    private String url;
    private Handler handler;

    /**
     * xmlStr is the body only for POST_SOAP. data is the form or JSON source for post, postjson
     * and POSTAUTH, and is null for get, put, delete and bitmap.
     */
    String xmlStr;
    List<NameValuePair> data;
    private HttpClient httpClient;
    private Context context;

    /**
     * Builds a Handler on the calling thread, which must have a Looper, and leaves context null.
     */
    public HttpConnection() {

        this(new Handler(), null);
    }

    public HttpConnection(Handler inHandler, Context context) {
        handler = inHandler;
        this.context = context;
    }

    /**
     * Only records the request and queues it; nothing goes over the network until run executes.
     */
    public void create(int methodNumber, String inurl, List<NameValuePair> list) {
        method = methodNumber;
        url = inurl;
        data = list;

        ConnectionManager.getInstance().push(this);
    }

    public void get(String inurl) {
        create(GET, inurl, null);
    }

    public void post(String inurl, List<NameValuePair> list) {
        create(POST, inurl, list);
    }

    public void postjson(String inurl, List<NameValuePair> list) {
        create(POSTJSON, inurl, list);
    }

    public void POSTAUTH(String inurl, List<NameValuePair> list) {
        create(POSTAUTH, inurl, list);
    }

    /**
     * Sets the fields directly instead of calling create, because the body is a raw XML string
     * rather than name-value pairs.
     */
    public void postSOAP(String inURL, String xml) {
        this.method = POST_SOAP;
        this.url = inURL;
        this.xmlStr = xml;
        ConnectionManager.getInstance().push(this);
    }

    /**
     * A PUT request carries no body, so any data must already be in the URL.
     */
    public void put(String inurl) {
        create(PUT, inurl, null);
    }

    public void put2(String inurl, List<NameValuePair> list) {
        create(PUT, inurl, list);
    }

    public void delete(String inurl) {
        create(DELETE, inurl, null);
    }

    public void bitmap(String inurl) {
        create(BITMAP, inurl, null);
    }

    public void run() {
        HttpResponse response = null;

        //Create a new connection manager for each connection
        SchemeRegistry connectionManagerRegistry = new SchemeRegistry();
        connectionManagerRegistry.register(new Scheme("http",
                PlainSocketFactory.getSocketFactory(), 80));
        connectionManagerRegistry.register(new Scheme("https",
                SSLSocketFactory.getSocketFactory(), 443));

        HttpParams params = new BasicHttpParams();
        // Allows 30 pooled connections in total and 30 per route. With expect-continue off, POST
        // bodies are sent without waiting for a 100 Continue reply.
        params.setIntParameter("http.conn-manager.max-total", 30);
        params.setParameter("http.conn-manager.max-per-route",
                new ConnPerRouteBean(30));
        params.setBooleanParameter("http.protocol.expect-continue", false);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        // Create persistent HTTP cookie store
        HttpContext localContext = new BasicHttpContext();
        localContext.setAttribute(ClientContext.COOKIE_STORE,
                new PersistentCookieStore(context));

        ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(
                params, connectionManagerRegistry);
        // Posted before any network work, so the receiver gets DID_START even when the request
        // then fails.
        handler.sendMessage(Message.obtain(handler, DID_START));

        httpClient = new DefaultHttpClient(connectionManager, params);
        // A 25000 ms socket timeout: after 25 seconds without data the read throws, and the
        // receiver gets DID_ERROR.
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 25000);

        try {

            //Create the user agent info
            String release = Build.VERSION.RELEASE;
            Integer sdkVersionInt = Build.VERSION.SDK_INT;
            String model = Build.MODEL;

            // A method number with no case here leaves response null, so the getEntity call after
            // the switch throws and the receiver gets DID_ERROR.
            switch (method) {
                case POST_SOAP: {
                    Log.i("POST_SOAP", url);
                    HttpPost postRequest = new HttpPost(url);
                    postRequest.setHeader("User-Agent", "Android - " + model + " | " + release + "-" + sdkVersionInt.toString());
                    postRequest.setHeader("Content-Type", "text/xml");
                    StringEntity se = new StringEntity(this.xmlStr, HTTP.UTF_8);
                    postRequest.setEntity(se);
                    response = httpClient.execute(postRequest, localContext);
                    break;
                }
                case GET:
                case GETAUTH2: {
                    Log.i("HTTPGET", url);
                    HttpGet getRequest = new HttpGet(url);
                    getRequest.setHeader("User-Agent", "Android - " + model + " | " + release + " - " + sdkVersionInt.toString());
                    response = httpClient.execute(getRequest, localContext);
                    break;
                }

                case POST: {
                    Log.i("HTTPPOST", url);
                    HttpPost postRequest = new HttpPost(url);
                    postRequest.setHeader("User-Agent", "Android - " + model + " | " + release + "-" + sdkVersionInt.toString());
                    // Sends the pairs as name=value joined by &, percent-encoded in UTF-8.
                    HttpEntity postDataEntity = new UrlEncodedFormEntity(data, HTTP.UTF_8);
                    postRequest.setEntity(postDataEntity);
                    response = httpClient.execute(postRequest, localContext);
                    break;
                }
                case PUT: {
                    Log.i("HTTPPUT", url);
                    HttpPut putRequest = new HttpPut(url);
                    putRequest.setHeader("User-Agent", "Android - " + model + " | " + release + "-" + sdkVersionInt.toString());
                    response = httpClient.execute(putRequest, localContext);
                    break;
                }
                case DELETE: {
                    Log.i("HTTPDELETE", url);
                    HttpDelete deleteRequest = new HttpDelete(url);
                    deleteRequest.setHeader("User-Agent", "Android - " + model + " | " + release + " - " + sdkVersionInt.toString());
                    response = httpClient.execute(deleteRequest, localContext);
                    break;
                }
                case POSTJSON: {

                    Log.i("POSTJSON", url);
                    HttpPost postRequest = new HttpPost(url);
                    postRequest.setHeader("User-Agent", "Android - " + model + " | " + release + "-" + sdkVersionInt.toString());
                    StringEntity se;
                    postRequest.setHeader("Content-type", "application/json");
                    // Only the value of the first pair is sent, as the raw JSON body, and its name
                    // is ignored. An empty list throws here, which ends in DID_ERROR.
                    String jsonBody = data.get(0).getValue();
                    se = new StringEntity(jsonBody, HTTP.UTF_8);
                    Log.i("POSTJSON", url + "se=" + se.toString());
                    Log.i("POSTJSON", url + "?" + jsonBody);
                    Log.i("POSTJSON", "se=" + jsonBody);

                    postRequest.setEntity(se);
                    response = httpClient.execute(postRequest, localContext);
                    Log.i("POSTJSON response code=", Integer.valueOf(response.getStatusLine().getStatusCode()).toString());
                    break;
                }
                case BITMAP:
                    HttpRequestBase request = new HttpGet(url);
                    // Executed without localContext, so bitmap requests neither send nor store the
                    // persistent cookies.
                    response = httpClient.execute(request);
                    // The Bitmap message is sent from inside the switch, which is why the text
                    // handling below skips BITMAP. A body that is not an image yields a null
                    // Bitmap inside a DID_SUCCEED message.
                    processBitmapEntity(response.getEntity());
                    break;
                case POSTAUTH: {
                    Log.i("POSTAUTH", url);
                    HttpPost postRequest = new HttpPost(url);
                    postRequest.setHeader("User-Agent", "Android - " + model + " | " + release + "-" + sdkVersionInt.toString());
                    HttpEntity postDataEntity = new UrlEncodedFormEntity(data, HTTP.UTF_8);
                    postRequest.setEntity(postDataEntity);
                    response = httpClient.execute(postRequest, localContext);

                    break;
                }
            }

            if (method != BITMAP) {
                if (method == POSTJSON) {
                    processEntityPostJson(response.getEntity());
                } else {
                    processEntity(response.getEntity());
                }
            }
        } catch (Exception e) {
            // Any exception from building, sending or reading, a timeout included, becomes the
            // message object. Execution then still continues to didComplete.
            handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
        }

        // Reached after success and failure alike, so ConnectionManager hears about every request
        // that ran.
        ConnectionManager.getInstance().didComplete(this);
    }

    /**
     * Reads the whole body line by line using the platform default charset. readLine drops line
     * breaks, so a body of "a\nb" arrives as "ab". The HTTP status is not inspected, so an error
     * page is also sent as DID_SUCCEED.
     */
    private void processEntity(HttpEntity entity) throws IllegalStateException,
            IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                entity.getContent()));
        String line = null;
        String response = "";
        while ((line = reader.readLine()) != null) {
            response += line;
        }
        Message msg = Message.obtain(handler, DID_SUCCEED, response);
        handler.sendMessage(msg);
    }

    private void processEntityPostJson(HttpEntity entity)
            throws IllegalStateException, IOException {

        // Unlike processEntity, keeps line breaks and takes the charset from the Content-Type
        // header, falling back to ISO-8859-1 when none is given.
        String response = EntityUtils.toString(entity);

        Message msg = Message.obtain(handler, DID_SUCCEED, response);
        handler.sendMessage(msg);
    }

    private void processBitmapEntity(HttpEntity entity) throws IOException {
        // Reads the entire body into memory first, so BitmapFactory decodes from a complete,
        // repeatable stream.
        BufferedHttpEntity b_entity = new BufferedHttpEntity(entity);
        InputStream inputStream = b_entity.getContent();
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        Message msg = Message.obtain(handler, DID_SUCCEED, bitmap);
        handler.sendMessage(msg);
    }

    private void enableSSL() {
        HttpsURLConnection.setDefaultHostnameVerifier(new AllVerifier());

        TrustManager[] trustManagers = new TrustManager[]{new AllTrustManager()};

        // installs a socket factory that checks certificates against the platform trust store
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sc
                    .getSocketFactory());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Verifies the hostname against the server certificate
     */
    public class AllVerifier implements HostnameVerifier {

        /**
         * Accepts the hostname only if the browser-compatible verifier matches it against the
         * certificate, and returns that result unchanged.
         */
        public boolean verify(String hostname, SSLSession session) {
            return SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(hostname, session);
        }
    }

    /**
     * Passes client and server certificate checks to the platform's default X509 trust manager,
     * which it looks up again on every call.
     */
    public class AllTrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] certificates, String authType)
                throws CertificateException {
            platformTrustManager().checkClientTrusted(certificates, authType);
        }

        /**
         * Initializing with a null KeyStore loads the system's default trusted certificates, and
         * the first X509TrustManager found is used. Lookup failures become CertificateException,
         * so callers only need to handle that one type.
         */
        private X509TrustManager platformTrustManager() throws CertificateException {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            throw new CertificateException("No X509 trust manager available.");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certificates, String authType)
                throws CertificateException {

            try {
                // Any failure, a lookup failure included, is replaced by one generic
                // CertificateException whose message does not include the original cause.
                platformTrustManager().checkServerTrusted(certificates, authType);
            } catch (Exception e) {
                throw new CertificateException("Certificate not valid or trusted.");
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
