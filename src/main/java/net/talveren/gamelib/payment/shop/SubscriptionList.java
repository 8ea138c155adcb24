/*
 * Parses a payment server response whose "entry" member is a JSON array into Subscription objects,
 * one per element and in the same order, and exposes them through getSubscriptions. The nested
 * ResponseAdapter gives the adapter base class a label and a listener, and builds this type from
 * the raw response string when asked.
 */
package net.talveren.gamelib.payment.shop;

import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.internal.PaymentResponseAdapter;
import net.talveren.gamelib.payment.internal.http.PaymentResponse;

import org.json.JSONArray;
import org.json.JSONException;

public class SubscriptionList extends PaymentResponse {
    public Subscription[] mSubscriptions;

    /**
     * @hide
     */
    public SubscriptionList(String response) throws JSONException {
        super(response);
        // Throws JSONException if "entry" is absent or is not an array; an empty array gives a
        // zero-length result rather than null.
        JSONArray subscriptions = mJson.getJSONArray("entry");
        int n = subscriptions.length();
        mSubscriptions = new Subscription[n];
        for (int i = 0; i < n; i++) {
            mSubscriptions[i] = new Subscription(subscriptions.getJSONObject(i));
        }
    }

    /**
     * Returns an array subscriptions
     *
     * @return an array of available subscriptions
     */
    public Subscription[] getSubscriptions() {
        return mSubscriptions;
    }

    /**
     * @hide
     */
    public static class ResponseAdapter extends PaymentResponseAdapter<SubscriptionList> {
        public ResponseAdapter(PaymentListener<SubscriptionList> listener) {
            super("SubscriptionList", listener);
        }

        @Override
        public SubscriptionList toPaymentResponse(String response) throws JSONException {
            return new SubscriptionList(response);
        }
    }
}
