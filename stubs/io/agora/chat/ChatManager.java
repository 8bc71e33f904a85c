package io.agora.chat;

import io.agora.ValueCallBack;

/** Stand-in for the Agora Chat message manager (not served); f is the SDK's internal fetch body. */
public class ChatManager {
    public static void f(ChatManager manager, String key, ConversationFilter filter, ValueCallBack<?> callback) {
        throw new UnsupportedOperationException("issue 6: fetch conversations");
    }
}
