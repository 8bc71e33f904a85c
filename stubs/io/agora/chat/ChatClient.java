package io.agora.chat;

import android.content.Context;

import io.agora.CallBack;

/**
 * Stand-in for the Agora Chat client (not served): an in-process replacement with only the members
 * the SDK calls.
 */
public class ChatClient {
    private static final ChatClient INSTANCE = new ChatClient();
    private final ChatRoomManager roomManager = new ChatRoomManager();

    public static ChatClient getInstance() {
        return INSTANCE;
    }

    public void init(Context context, ChatOptions options) {
        throw new UnsupportedOperationException("issue 6: initialise the chat client");
    }

    public void setDebugMode(boolean debug) {
    }

    public void renewToken(String token, CallBack callback) {
        throw new UnsupportedOperationException("issue 6: renew the chat token");
    }

    public ChatRoomManager chatroomManager() {
        return roomManager;
    }
}
