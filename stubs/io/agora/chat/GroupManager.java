package io.agora.chat;

import io.agora.ValueCallBack;

/** Stand-in for the Agora Chat group manager (not served); b is the SDK's internal group call. */
public class GroupManager {
    public static void b(GroupManager manager, ValueCallBack<?> callback, String key, String groupId) {
        throw new UnsupportedOperationException("issue 6: group call");
    }
}
