package io.agora.chat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.agora.ChatRoomChangeListener;
import io.agora.ValueCallBack;

/** Stand-in for the Agora Chat room manager (not served): joins and leaves rooms of the ChatServer, hears removals. */
public class ChatRoomManager {
    private final ChatClient client;
    final List<ChatRoomChangeListener> changeListeners = new CopyOnWriteArrayList<>();

    ChatRoomManager(ChatClient client) {
        this.client = client;
    }

    /**
     * Calls back on the caller's thread before returning, unlike the Agora SDK, which answers
     * asynchronously.
     */
    public void joinChatRoom(String roomId, ValueCallBack<ChatRoom> callback) {
        int code = ChatServer.join(client, roomId);
        if (code == 0) {
            callback.onSuccess(new ChatRoom(roomId));
        } else {
            callback.onError(code, "not logged in");
        }
    }

    public void addChatRoomChangeListener(ChatRoomChangeListener listener) {
        changeListeners.add(listener);
    }

    public void leaveChatRoom(String roomId) {
        ChatServer.leave(client, roomId);
    }
}
