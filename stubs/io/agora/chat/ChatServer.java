package io.agora.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.agora.ChatRoomChangeListener;
import io.agora.ConnectionListener;

/**
 * The chat server behind the Agora Chat stand-in, in process: the tokens issued to users (LiveBackend
 * issues them with the IM credentials), the clients logged in, and the chat rooms. A message sent to a
 * room reaches every other logged-in member whose token has not ended; a member removed from a room is told.
 */
public final class ChatServer {
    private static final Map<String, String> tokenUsers = new HashMap<>();
    private static final Map<String, Long> tokenEnds = new HashMap<>();
    private static final Map<ChatClient, String> links = new HashMap<>();
    private static final Map<String, Set<ChatClient>> rooms = new HashMap<>();

    private ChatServer() {
    }

    /** Lets userId log in with token until expireAtSec (epoch seconds). */
    public static synchronized void issue(String userId, String token, long expireAtSec) {
        tokenUsers.put(token, userId);
        tokenEnds.put(token, expireAtSec * 1000L);
    }

    static synchronized boolean valid(String userId, String token) {
        Long end = tokenEnds.get(token);
        return userId != null && userId.equals(tokenUsers.get(token)) && end != null && end > System.currentTimeMillis();
    }

    /** 0 once linked (out of every room), 3 when the token is refused. */
    static synchronized int connect(ChatClient client, String userId, String token) {
        if (!valid(userId, token)) {
            return 3;
        }
        links.put(client, userId);
        for (Set<ChatClient> members : rooms.values()) {
            members.remove(client);
        }
        return 0;
    }

    static synchronized int join(ChatClient client, String roomId) {
        if (!links.containsKey(client)) {
            return 2;
        }
        rooms.computeIfAbsent(roomId, id -> new HashSet<>()).add(client);
        return 0;
    }

    static synchronized void leave(ChatClient client, String roomId) {
        Set<ChatClient> members = rooms.get(roomId);
        if (members != null) {
            members.remove(client);
        }
    }

    /** Removes userId's clients from the room (a kick, with its reason code); each is told. */
    public static void remove(String roomId, String userId, int reason) {
        List<ChatClient> removed = new ArrayList<>();
        synchronized (ChatServer.class) {
            Set<ChatClient> members = rooms.getOrDefault(roomId, new HashSet<>());
            for (ChatClient member : members) {
                if (userId.equals(links.get(member))) {
                    removed.add(member);
                }
            }
            members.removeAll(removed);
        }
        for (ChatClient client : removed) {
            for (ChatRoomChangeListener listener : client.chatroomManager().changeListeners) {
                listener.onRemovedFromChatRoom(reason, roomId, roomId, userId);
            }
        }
    }

    /** Another user's message (its from set) to the room message.to. */
    public static void send(ChatMessage message) {
        send(null, message);
    }

    /** 0 once handed to the room's members; 4 when sender is a client that is not a member. */
    static int send(ChatClient sender, ChatMessage message) {
        List<ChatClient> receivers = new ArrayList<>();
        synchronized (ChatServer.class) {
            Set<ChatClient> members = rooms.getOrDefault(message.to, new HashSet<>());
            if (sender != null && !members.contains(sender)) {
                return 4;
            }
            for (ChatClient member : members) {
                if (member != sender && valid(links.get(member), member.token)) {
                    receivers.add(member);
                }
            }
        }
        for (ChatClient receiver : receivers) {
            receiver.chatManager().deliver(message);
        }
        return 0;
    }

    /** Every link drops, as when the network goes away: the clients are out of their rooms and told. */
    public static void disconnectAll() {
        List<ChatClient> dropped;
        synchronized (ChatServer.class) {
            dropped = new ArrayList<>(links.keySet());
            links.clear();
            rooms.clear();
        }
        for (ChatClient client : dropped) {
            for (ConnectionListener listener : client.connectionListeners) {
                listener.onDisconnected(2);
            }
        }
    }

    /** Ends every token of userId now; its logged-in clients are told and get no messages until renewed. */
    public static void expire(String userId) {
        List<ChatClient> told = new ArrayList<>();
        synchronized (ChatServer.class) {
            for (Map.Entry<String, String> token : tokenUsers.entrySet()) {
                if (token.getValue().equals(userId)) {
                    tokenEnds.put(token.getKey(), 0L);
                }
            }
            for (Map.Entry<ChatClient, String> link : links.entrySet()) {
                if (link.getValue().equals(userId)) {
                    told.add(link.getKey());
                }
            }
        }
        for (ChatClient client : told) {
            for (ConnectionListener listener : client.connectionListeners) {
                listener.onTokenExpired();
            }
        }
    }
}
