package io.agora.chat;

/** Stand-in for an Agora chat message (not served): a body sent to a chat room, from a user. */
public class ChatMessage {
    public final String to;
    public final String body;
    public String from;

    public ChatMessage(String to, String body) {
        this.to = to;
        this.body = body;
    }
}
