package app.live.container;

import org.json.JSONObject;

public final class CallAppInitDefaults {
    /** Stores the bridge info as window.__LIVE_SESSION__ and sends it as an auth_session event. */
    public static String sessionInitScript(JSONObject info) {
        return "window.__LIVE_SESSION__=" + info
                + ";window.LiveBridge && window.LiveBridge.onNativeEvent && window.LiveBridge.onNativeEvent({event:'auth_session',data:"
                + info + "});";
    }
}
