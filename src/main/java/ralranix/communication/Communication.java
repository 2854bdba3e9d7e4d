/*
 * Sends one push-token request and hands the parsed answer to a delegate. sendRequest maps a
 * functionSent value to a URL and an HTTP method, then gives an HttpConnection a Handler created
 * on the calling thread. Each message that connection posts comes back through reply, which turns
 * it into a CommunicationProtocol.response call with an error code and, on success, a JSONObject.
 * The calling thread must have a Looper, since the Handler is bound to it and reply runs there.
 */
package ralranix.communication;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import ralranix.co.il.admin.StaticClass;

public class Communication {

    /**
     * COM_ERROR is produced in this class for transport and parsing failures. SUCCSESS (0) is also
     * the code passed on when a reply carries no ErrorCode.
     */
    public static final int SUCCSESS = 0;
    public static final int WRONG_PW_2 = 26;
    public static final int WRONG_PW = 27;
    public static final int NOT_LOGED_IN = 17;
    public static final int COM_ERROR = -22;

    public final static String versia = "1";
    public static int isTest = 1;

    CommunicationProtocol delegate;
    private Context context;

    public enum functionSent {

        POST_FIREBASE_TOKEN, POST_REMOVE_FIREBASE_TOKEN
    }

    public Communication(CommunicationProtocol theDelegate, Context inContext) {
        this.context = inContext;
        this.delegate = theDelegate;
    }

    private enum method {

        POST, GET, PUT, DELETE, POSTJSON, POSTAUTH, GETAUTH
    }

    /**
     * Runs once per message posted by the connection. DID_START only logs, so a request normally
     * arrives here twice, and only the second call reaches the delegate.
     */
    private void reply(Message inputMsg, final functionSent func) {
        Boolean succsesed = false;
        try {
            Log.i("reply message.what=", Integer.valueOf(inputMsg.what).toString());

            switch (inputMsg.what) {
                case HttpConnection.DID_ERROR: {
                    Log.d("fail", "fail  ");
                    Log.d("reply string ", "for fail " + func + ": " + inputMsg.obj);
                    if (delegate != null) {
                        delegate.response(func, COM_ERROR, null);
                    }
                    ((Exception) inputMsg.obj).printStackTrace();
                    break;
                }
                case HttpConnection.DID_START: {
                    Log.d("login ", "started connection");
                    break;
                }
                case HttpConnection.DID_SUCCEED200:
                case HttpConnection.DID_SUCCEED:
                    Log.d("reply string  ", "for message " + func + " : " + inputMsg.obj);

                    JSONObject obj = null;
                    try {
                        obj = new JSONObject((String) inputMsg.obj);
                    } catch (Exception e) {
                        // Wrap a plain (non-JSON) reply so it can be read as a JSON object
                        String correctedText = "{\"Data\":" + inputMsg.obj + "}";
                        Log.d("reply string ", "for message with correction to json" + func + ": " + correctedText);
                        // If the wrapped text is still not valid JSON, this throws and the outer
                        // catch reports COM_ERROR. A reply of 5 becomes {"Data":5}, but a bare
                        // word such as ok parses neither way.
                        obj = new JSONObject(correctedText);
                    }

                    // A reply without a numeric ErrorCode keeps 0, so the delegate sees SUCCSESS
                    // along with the parsed or wrapped object.
                    int errorCode = 0;
                    try {
                        errorCode = obj.getInt("ErrorCode");
                    } catch (Exception e) {

                    }

                    Log.d("succsess", (String) inputMsg.obj);
                    if (delegate != null) {
                        delegate.response(func, errorCode, obj);
                        // Set only after the delegate returns, so an exception thrown inside
                        // response is not followed by a second, COM_ERROR callback.
                        succsesed = true;
                    }

            }
        }
        catch(Exception e) {
            e.printStackTrace();
            if(succsesed == false) {
                delegate.response(func, COM_ERROR, null);
            }

        }
    }

    /**
     * The URL is WS_URL with the function's suffix appended as is, and both current functions send
     * their pairs as a form-encoded POST body.
     */
    public void sendRequest(List<NameValuePair> data, final functionSent func) {
        String URL = null;
        method t = method.POST;

        switch (func) {
            case POST_FIREBASE_TOKEN:
                URL = StaticClass.WS_URL + "PostFireBaseToken";
                t = method.POST;
                break;
            case POST_REMOVE_FIREBASE_TOKEN:
                URL = StaticClass.WS_URL + "RemoveFireBaseToken";
                t = method.POST;
                break;
        }

        // Bound to the Looper of the thread that calls sendRequest, so reply runs on that thread
        // and not on the network thread.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message inputMsg) {
                reply(inputMsg, func);
            }
        };
        switch (t) {
            case POSTAUTH:
                new HttpConnection(handler, context).POSTAUTH(URL, data);
                break;
            case POST:
                new HttpConnection(handler, context).post(URL, data);
                break;
            case POSTJSON:
                new HttpConnection(handler, context).postjson(URL, data);
                break;
            case GET:
                new HttpConnection(handler, context).get(URL + ConnectionManager.parseQueryString(data));
                break;
            case GETAUTH:
                new HttpConnection(handler, context).get(URL + ConnectionManager.parseQueryString(data));
                break;
            case PUT:
                new HttpConnection(handler, context).put(URL + ConnectionManager.parseQueryString(data));
                break;
            case DELETE:
                new HttpConnection(handler, context).delete(URL + ConnectionManager.parseQueryString(data));
                break;
        }
    };
}
