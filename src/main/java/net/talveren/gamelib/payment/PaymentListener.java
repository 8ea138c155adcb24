package net.talveren.gamelib.payment;

/**
 * Receives the result of a payment call: the data on success, or an error code and message.
 */
public interface PaymentListener<T> {
    void onSuccess(T data);

    void onError(int errorCode, String message);
}
