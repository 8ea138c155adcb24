package net.talveren.gamelib.payment;

/**
 * An error that the library reports: its code, message, level and location.
 */
public class PaymentError {
    public static final int ILLEGAL_DATA = 0;
    public static final int ILLEGAL_RESPONSE = 2000;
    public static final int NETWORK_ERROR = 16010;
}
