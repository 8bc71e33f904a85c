package io.agora.chat;

import io.agora.CallBack;

/** Stand-in for the Agora Chat push manager (not served); a is the SDK's internal push call. */
public class PushManager {
    /** The stand-in sends no pushes, so every push call answers an error. */
    public static void a(PushManager manager, String key, String value, CallBack callback) {
        callback.onError(-1, "push is not offered by the chat stand-in");
    }
}
