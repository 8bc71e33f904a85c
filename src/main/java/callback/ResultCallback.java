package callback;

import org.json.JSONObject;

/**
 * The reply to one JS bridge call: code 0 is success, data is the payload or null.
 */
public interface ResultCallback {
    void complete(int code, String message, JSONObject data);
}
