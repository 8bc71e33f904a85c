/*
 * Tells whether a chat stream request is still current. It returns true only when three checks
 * pass: the dispatcher's latest parameters are the very object held in expected, the active room
 * id equals the payload's roomId, and the captured epoch equals the chat service's session epoch.
 */
package app.bridge;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class StreamMatchCheck extends Lambda implements Function0 {

    public final BridgeDispatcher dispatcher;

    public final JSONObject expected;

    public final JSONObject payload;

    public final long epoch;

    public StreamMatchCheck(BridgeDispatcher dispatcher, JSONObject expected, JSONObject payload, long epoch) {
        super(0);
        this.dispatcher = dispatcher;
        this.expected = expected;
        this.payload = payload;
        this.epoch = epoch;
    }

    @Override
    public final Object invoke() {
        var same = false;
        // 参数仍是最近一次的、房间未变且会话代次未变时才算匹配
        if (dispatcher.lastParams == expected) {
            var activeRoomId = AppContainer.roomState().roomId;
            if (Intrinsics.areEqual(activeRoomId, payload.optString("roomId"))) {
                var joinEpoch = epoch;
                // An exact equality test with sessionEpoch, so epoch must hold a captured
                // epoch value, not a clock time.
                if (joinEpoch == AppContainer.chatService().sessionEpoch) {
                    same = true;
                }
            }
        }
        return same;
    }

}
