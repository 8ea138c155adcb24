package net.talveren.gamelib.payment;

/**
 * An error that the library reports: its code, message, level and location.
 */
public class PaymentError {
    public static final int ILLEGAL_DATA = 0;
    public static final int ILLEGAL_RESPONSE = 2000;
    public static final int NETWORK_ERROR = 16000;

    /**
     * Levels: nothing to handle (the user's own choice), worth a retry later, or a fault.
     */
    public static final String LEVEL_INFO = "info";
    public static final String LEVEL_RETRY = "retry";
    public static final String LEVEL_ERROR = "error";

    private final int mErrorCode;
    private final String mErrorMessage;
    private final String mErrorLevel;
    private final String mErrorLocation;

    /**
     * Describes a code the library reports. Any other code is taken as the API server's own.
     */
    public PaymentError(int errorCode) {
        mErrorCode = errorCode;
        String[] info;
        switch (errorCode) {
            case ILLEGAL_DATA: info = new String[]{"Illegal data.", LEVEL_ERROR, "client"}; break;
            case 1100: info = new String[]{"Login failed.", LEVEL_RETRY, "socialkit"}; break;
            case ILLEGAL_RESPONSE: info = new String[]{"Illegal response.", LEVEL_ERROR, "server"}; break;
            case NETWORK_ERROR: info = new String[]{"Network error.", LEVEL_RETRY, "network"}; break;
            case 16010: info = new String[]{"Exist unfinished pending order.", LEVEL_RETRY, "shop"}; break;
            case 17000: info = new String[]{"There is no remain order.", LEVEL_INFO, "shop"}; break;
            case 17100: info = new String[]{"The payment transaction is cancelled.", LEVEL_INFO, "store"}; break;
            case 17101: info = new String[]{"The payment transaction is pending.", LEVEL_INFO, "store"}; break;
            case 17214: info = new String[]{"Payment service is unavailable.", LEVEL_RETRY, "store"}; break;
            case 17217: info = new String[]{"Local History DB is not found.", LEVEL_ERROR, "shop"}; break;
            case 17219: info = new String[]{"The process is already in progress.", LEVEL_RETRY, "client"}; break;
            case 17220: info = new String[]{"Payment service internal error.", LEVEL_ERROR, "store"}; break;
            default: info = new String[]{"Server error.", LEVEL_ERROR, "server"}; break;
        }
        mErrorMessage = info[0];
        mErrorLevel = info[1];
        mErrorLocation = info[2];
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public String getErrorLevel() {
        return mErrorLevel;
    }

    /**
     * Where the error arises: client, network, server, store, shop or socialkit.
     */
    public String getErrorLocation() {
        return mErrorLocation;
    }
}
