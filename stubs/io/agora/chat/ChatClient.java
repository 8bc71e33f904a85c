package io.agora.chat;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.agora.CallBack;
import io.agora.ConnectionListener;

/**
 * Stand-in for the Agora Chat client (not served): an in-process replacement with only the members
 * the SDK calls. It logs in to, joins rooms of and sends through the in-process {@link ChatServer}.
 */
public class ChatClient {
    private static final ChatClient INSTANCE = new ChatClient();
    private final ChatRoomManager roomManager = new ChatRoomManager(this);
    private final ChatManager chatManager = new ChatManager(this);
    final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private ChatOptions options;
    volatile String userId;
    volatile String token;

    public static ChatClient getInstance() {
        return INSTANCE;
    }

    public void init(Context context, ChatOptions options) {
        if (options.appKey == null || options.appKey.isEmpty()) {
            throw new IllegalArgumentException("app key required");
        }
        this.options = options;
    }

    public void setDebugMode(boolean debug) {
    }

    /** Links this client to the server as userId; the token must be one the server issued to that user. */
    public void login(String userId, String token, CallBack callback) {
        int code = options == null ? 1 : ChatServer.connect(this, userId, token);
        if (code == 0) {
            this.userId = userId;
            this.token = token;
            callback.onSuccess();
        } else {
            callback.onError(code, code == 1 ? "client not initialized" : "token refused");
        }
    }

    public void renewToken(String token, CallBack callback) {
        if (userId != null && ChatServer.valid(userId, token)) {
            this.token = token;
            callback.onSuccess();
        } else {
            callback.onError(3, "token refused");
        }
    }

    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public ChatRoomManager chatroomManager() {
        return roomManager;
    }

    public ChatManager chatManager() {
        return chatManager;
    }
}
