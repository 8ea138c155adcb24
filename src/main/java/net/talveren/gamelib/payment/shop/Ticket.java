/*
 * Holds one bought ticket read from a JSON object. The constructor reads five required keys with
 * getString, getBoolean and getInt, which throw JSONException when a key is missing or has the
 * wrong type. The getters return the fields as read, and the fields are public and non-final, so
 * callers can also change them directly.
 */
package net.talveren.gamelib.payment.shop;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A ticket the user bought and its period.
 */
public class Ticket {
    public String mAmenityLabel;
    public String mTicketStartDatetime;
    public String mTicketEndDatetime;
    public boolean mAllowNextPurchase;
    public int mValidDays;

    /**
     * @hide
     */
    public Ticket(JSONObject json) throws JSONException {
        mAmenityLabel = json.getString("amenity_label");
        // Start and end datetimes are kept as the strings the JSON holds and are never parsed, so
        // any format check is left to the caller.
        mTicketStartDatetime = json.getString("ticket_start_datetime");
        mTicketEndDatetime = json.getString("ticket_end_datetime");
        mAllowNextPurchase = json.getBoolean("allow_next_purchase");
        mValidDays = json.getInt("valid_days");
    }

    public String getAmenityLabel() {
        return mAmenityLabel;
    }

    public String getTicketStartDatetime() {
        return mTicketStartDatetime;
    }

    public String getTicketEndDatetime() {
        return mTicketEndDatetime;
    }

    public boolean getAllowNextPurchase() {
        return mAllowNextPurchase;
    }

    public int getValidDays() {
        return mValidDays;
    }
}
