package io.agora.chat;

import io.agora.ValueCallBack;

/** Stand-in for the Agora Chat group manager (not served); b is the SDK's internal group call. */
public class GroupManager {
    /** The stand-in has no groups, so every group call answers an error. */
    public static void b(GroupManager manager, ValueCallBack<?> callback, String key, String groupId) {
        callback.onError(-1, "no group " + groupId + " in the chat stand-in");
    }
}
