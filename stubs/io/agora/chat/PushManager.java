package io.agora.chat;

import io.agora.CallBack;

/** Stand-in for the Agora Chat push manager (not served); a is the SDK's internal push call. */
public class PushManager {
    public static void a(PushManager manager, String key, String value, CallBack callback) {
        throw new UnsupportedOperationException("issue 6: push call");
    }
}
