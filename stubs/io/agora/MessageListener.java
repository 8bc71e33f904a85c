package io.agora;

import java.util.List;

import io.agora.chat.ChatMessage;

/** Stand-in for the Agora Chat SDK's message listener (not served): messages that reached the client. */
public interface MessageListener {
    void onMessageReceived(List<ChatMessage> messages);
}
