package io.agora.chat;

/** Stand-in for an Agora chat room (not served). */
public class ChatRoom {
    public String id;

    public ChatRoom(String id) {
        this.id = id;
    }
}
