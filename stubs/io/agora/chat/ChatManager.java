package io.agora.chat;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.agora.CallBack;
import io.agora.MessageListener;
import io.agora.ValueCallBack;

/** Stand-in for the Agora Chat message manager (not served): sends to and hears from the ChatServer's rooms. */
public class ChatManager {
    private final ChatClient client;
    private final List<MessageListener> listeners = new CopyOnWriteArrayList<>();

    ChatManager(ChatClient client) {
        this.client = client;
    }

    public void addMessageListener(MessageListener listener) {
        listeners.add(listener);
    }

    public void sendMessage(ChatMessage message, CallBack callback) {
        message.from = client.userId;
        int code = ChatServer.send(client, message);
        if (code == 0) {
            callback.onSuccess();
        } else {
            callback.onError(code, "not a member of " + message.to);
        }
    }

    void deliver(ChatMessage message) {
        for (MessageListener listener : listeners) {
            listener.onMessageReceived(Collections.singletonList(message));
        }
    }

    /** The SDK's internal conversation fetch: the stand-in keeps no conversations, so it answers an error. */
    public static void f(ChatManager manager, String key, ConversationFilter filter, ValueCallBack<?> callback) {
        callback.onError(-1, "conversations are not kept by the chat stand-in");
    }
}
