package io.agora;

/** Stand-in for the Agora Chat SDK's value callback (not served): only the called members. */
public interface ValueCallBack<T> {
    void onSuccess(T value);

    void onError(int code, String error);
}
