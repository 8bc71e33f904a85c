/*
 * Answers yes-or-no questions about a room's stored credentials, chosen by mode. Mode 0 and every
 * value other than 1 check that the stored appId, token and channel are all non-empty. Mode 1 asks
 * the credential store whether it matches the room's own uid, appId, token and channel.
 */
package app.bridge;

import app.sync.CredentialStore;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class CredentialsCheck extends Lambda implements Function0 {
    public final int mode;
    public final RoomInfo room;

    public CredentialsCheck(RoomInfo room, int mode) {
        super(0);
        this.mode = mode;
        this.room = room;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                CredentialStore store = this.room.config.credentials;
                return Boolean.valueOf(store.appId.length() > 0 && store.token.length() > 0 && store.channel.length() > 0);
            case 1:
                RoomInfo roomInfo = this.room;
                return Boolean.valueOf(roomInfo.config.credentials.matches(roomInfo.uid, roomInfo.appId, roomInfo.token, roomInfo.channel));
            default:
                CredentialStore store2 = this.room.config.credentials;
                return Boolean.valueOf(store2.appId.length() > 0 && store2.token.length() > 0 && store2.channel.length() > 0);
        }
    }
}
