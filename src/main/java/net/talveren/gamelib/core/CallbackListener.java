package net.talveren.gamelib.core;

/**
 * Receives the result of an asynchronous call: the data on success, or an error code and message.
 */
public interface CallbackListener<T> {
    void onSuccess(T data);

    void onError(int errorCode, String message);
}
