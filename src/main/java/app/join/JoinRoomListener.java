package app.join;

/** Result of an Agora chat room join: 0 on success, else the error code. */
public interface JoinRoomListener {
    void onResult(int code);
}
