package io.agora;

/** Stand-in for the Agora Chat SDK's chat room change listener (not served): only the called member. */
public interface ChatRoomChangeListener {
    /** The client was removed from the chat room (reason: the server's code, e.g. kicked). */
    void onRemovedFromChatRoom(int reason, String roomId, String roomName, String participant);
}
