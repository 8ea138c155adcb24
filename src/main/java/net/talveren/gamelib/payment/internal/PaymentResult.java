package net.talveren.gamelib.payment.internal;

/**
 * A billing client's answer: its response code (0 is success) and message.
 */
public class PaymentResult {
    public final int responseCode;
    public final String message;

    public PaymentResult(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = message;
    }

    public boolean isSuccess() {
        return responseCode == 0;
    }

    @Override
    public String toString() {
        return "PaymentResult{responseCode=" + responseCode + ", message=" + message + "}";
    }
}
