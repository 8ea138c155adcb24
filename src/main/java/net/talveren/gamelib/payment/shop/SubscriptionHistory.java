package net.talveren.gamelib.payment.shop;

import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.internal.PaymentResponseAdapter;
import net.talveren.gamelib.payment.internal.http.PaymentResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the subscription history of user
 */
public class SubscriptionHistory extends PaymentResponse {
    /**
     * Name of the array member inside the entry object; each element becomes one
     * SubscriptionNotification.
     */
    public static final String KEY_SUBSCRIPTIONS = "subscriptions";

    public int mOffset;
    public int mLimit;
    public boolean mHasNext;
    public SubscriptionNotification[] mSubscriptions;

    /**
     * @hide
     */
    public SubscriptionHistory(String response) throws JSONException {
        // The base constructor parses the response first, so getEntry() can be read right after
        // it.
        super(response);
        JSONObject entry = getEntry();
        // getInt and getBoolean throw JSONException when a key is missing or has the wrong type,
        // so one bad field makes the whole construction fail.
        mOffset = entry.getInt("offset");
        mLimit = entry.getInt("limit");
        mHasNext = entry.getBoolean("has_next");

        JSONArray subscriptions = entry.getJSONArray(KEY_SUBSCRIPTIONS);
        int n = subscriptions.length();
        // The array keeps the server's order; an empty JSON array gives a zero-length array, never
        // null.
        mSubscriptions = new SubscriptionNotification[n];
        for (int i = 0; i < n; i++) {
            mSubscriptions[i] = new SubscriptionNotification(subscriptions.getJSONObject(i));
        }
    }

    /**
     * Returns the limit parameters which is submitted on request history
     *
     * @return limit parameter for the history
     */
    public int getLimit() {
        return mLimit;
    }

    /**
     * Returns the offset parameters which is submitted on request history
     *
     * @return offset parameter for the history
     */
    public int getOffset() {
        return mOffset;
    }

    /**
     * Returns the array of subscription notification
     *
     * @return array of subscription notification
     */
    public SubscriptionNotification[] getSubscriptions() {
        return mSubscriptions;
    }

    /**
     * Returns whether having more subscriptions or not
     *
     * @return true if the server has more notification, false otherwise
     */
    public boolean hasNext() {
        return mHasNext;
    }

    /**
     * @hide
     */
    public static class ResponseAdapter extends PaymentResponseAdapter<SubscriptionHistory> {
        public ResponseAdapter(PaymentListener<SubscriptionHistory> listener) {
            super("SubscriptionHistory", listener);
        }

        @Override
        public SubscriptionHistory toPaymentResponse(String response) throws JSONException {
            return new SubscriptionHistory(response);
        }
    }
}
