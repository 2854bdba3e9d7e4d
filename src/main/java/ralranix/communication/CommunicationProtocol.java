/*
 * Callback that a finished request calls with its function, error code and JSON.
 */
package ralranix.communication;

import org.json.JSONObject;

public interface CommunicationProtocol {

    void response(Communication.functionSent func, int errorCode, JSONObject obj);
}
