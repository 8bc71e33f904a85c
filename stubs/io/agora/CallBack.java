package io.agora;

/** Stand-in for the Agora Chat SDK's result callback (not served): only the called members. */
public interface CallBack {
    void onSuccess();

    void onError(int code, String error);
}
