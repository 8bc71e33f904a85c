package io.agora.chat;

import io.agora.ValueCallBack;

/** Stand-in for the Agora Chat room manager (not served). */
public class ChatRoomManager {
    public void joinChatRoom(String roomId, ValueCallBack<ChatRoom> callback) {
        throw new UnsupportedOperationException("issue 6: join the chat room");
    }
}
