package app.bridge;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class StreamMatchCheck extends Lambda implements Function0 {

    public final BridgeDispatcher manager;

    public final JSONObject expected;

    public final JSONObject payload;

    public final long timestamp;

    public StreamMatchCheck(BridgeDispatcher manager, JSONObject expected, JSONObject payload, long timestamp) {
        super(0);
        this.manager = manager;
        this.expected = expected;
        this.payload = payload;
        this.timestamp = timestamp;
    }

    @Override
    public final Object invoke() {
        var same = false;
        // 参数仍是最近一次的、房间未变且会话代次未变时才算匹配
        if (manager.lastParams == expected) {
            var activeRoomId = AppContainer.roomState().roomId;
            if (Intrinsics.areEqual(activeRoomId, payload.optString("roomId"))) {
                var joinedAt = timestamp;
                // An exact equality test with sessionEpoch, so timestamp must hold a captured
                // epoch value, not a clock time.
                if (joinedAt == AppContainer.chatService().sessionEpoch) {
                    same = true;
                }
            }
        }
        return same;
    }

}
