/*
 * Copies two columns of the cursor's current row; getColumnIndexOrThrow throws
 * IllegalArgumentException when a column is absent from the query.
 */
package net.talveren.gamelib.payment.internal;

import android.database.Cursor;

/**
 * A payment_log row.
 */
public class PaymentLogEntry {
    public final String purchaseId;
    public final int status;

    public PaymentLogEntry(Cursor cursor) {
        purchaseId = cursor.getString(cursor.getColumnIndexOrThrow("purchase_id"));
        status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
    }
}
