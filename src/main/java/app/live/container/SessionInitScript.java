package app.live.container;

import org.json.JSONObject;

public final class SessionInitScript {
    /**
     * Merges the bridge info into window.__LIVE_SESSION__ (the account session already there stays)
     * and sends the merged session as an auth_session event.
     */
    public static String sessionInitScript(JSONObject info) {
        return "(function(){var s=Object.assign({},window.__LIVE_SESSION__||{}," + info
                + ");window.__LIVE_SESSION__=s;window.LiveBridge && window.LiveBridge.onNativeEvent && window.LiveBridge.onNativeEvent({event:'auth_session',data:s});})();";
    }
}
