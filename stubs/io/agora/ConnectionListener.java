package io.agora;

/** Stand-in for the Agora Chat SDK's connection listener (not served): the link dropped, the token ended. */
public interface ConnectionListener {
    void onDisconnected(int code);

    void onTokenExpired();
}
