/*
 * Pairs an order with the code and message its commit ended with; Shop records a successful commit
 * as code 0 with a null message, and isSuccess tests only that zero.
 */
package net.talveren.gamelib.payment.shop;

/**
 * How restoring one unfinished order ended.
 */
public class RestoreResult {
    public final Order mOrder;
    public final int mErrorCode;
    public final String mErrorMessage;

    public RestoreResult(Order order, int errorCode, String errorMessage) {
        mOrder = order;
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public Order getOrder() {
        return mOrder;
    }

    public boolean isSuccess() {
        return mErrorCode == 0;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
