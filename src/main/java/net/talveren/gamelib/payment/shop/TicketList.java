/*
 * Parses a payment server response whose "entry" member is a JSON array into Ticket objects held
 * in mTickets, in array order. The nested ResponseAdapter lets the adapter base class turn a raw
 * response string into a TicketList for its listener.
 */
package net.talveren.gamelib.payment.shop;

import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.internal.PaymentResponseAdapter;
import net.talveren.gamelib.payment.internal.http.PaymentResponse;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Contains ticket list info of user
 */
public class TicketList extends PaymentResponse {
    public Ticket[] mTickets;

    /**
     * Reads "entry" again from the parsed JSON on each call, so it only works after the base
     * constructor has run. It throws JSONException when the member is missing or is not an array.
     */
    public final JSONArray getEntryArray() throws JSONException {
        return mJson.getJSONArray("entry");
    }

    /**
     * @hide
     */
    public TicketList(String response) throws JSONException {
        super(response);
        JSONArray tickets = getEntryArray();
        int n = tickets.length();
        mTickets = new Ticket[n];
        for (int i = 0; i < n; i++) {
            mTickets[i] = new Ticket(tickets.getJSONObject(i));
        }
    }

    /**
     * Returns the array of tickets of the user
     *
     * @return an array of tickets
     */
    public Ticket[] getTickets() {
        return mTickets;
    }

    /**
     * @hide
     */
    public static class ResponseAdapter extends PaymentResponseAdapter<TicketList> {
        public ResponseAdapter(PaymentListener<TicketList> listener) {
            super("TicketList", listener);
        }

        @Override
        public TicketList toPaymentResponse(String response) throws JSONException {
            return new TicketList(response);
        }
    }
}
