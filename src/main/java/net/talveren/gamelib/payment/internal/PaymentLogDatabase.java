/*
 * Keeps a local SQLite log of shop orders in one table, created at schema version 1. A row is
 * inserted with status 1 when an order is requested, is tied to its store transaction and set to 2
 * by recordTransaction, and later moves to 3 or 4 through single-column updates. Inserts,
 * recordTransaction and lookups key rows by purchase id, product id and uuid together, while the
 * two status setters match on one id alone. Each lookup returns only the newest matching row by
 * issue_date, or null.
 */
package net.talveren.gamelib.payment.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The payment_log table: one row per order, with its status (1 requested, 2 paid, 3 committed,
 * 4 pending, 10 error).
 */
public class PaymentLogDatabase extends SQLiteOpenHelper {

    public PaymentLogDatabase(Context context) {
        // The version is 1 and onUpgrade does nothing, so SQLiteOpenHelper creates the table once
        // and leaves an existing table and its rows as they are.
        super(context, "payment_log.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // transaction_id and error stay null when a row is created; issue_date holds epoch
        // milliseconds and decides which row a lookup returns.
        db.execSQL("create table payment_log (purchase_id text, product_id text, uuid text, transaction_id text,"
                + " status integer, error integer, issue_date integer);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A requested order's row, or null when it can't be written.
     */
    public PaymentLogEntry createEntry(String purchaseId, String productId, String uuid) {
        ContentValues values = new ContentValues();
        values.put("purchase_id", purchaseId);
        values.put("product_id", productId);
        values.put("uuid", uuid);
        values.put("status", 1);
        values.put("issue_date", System.currentTimeMillis());
        // insert returns -1 on failure; on success the row is read back by the same three keys, so
        // the entry returned is the newest row with those keys.
        if (getWritableDatabase().insert("payment_log", null, values) == -1) {
            return null;
        }
        return findByPurchaseId(purchaseId, productId, uuid);
    }

    public PaymentLogEntry findByTransactionId(String transactionId, String productId, String uuid) {
        return find("transaction_id=? and product_id=? and uuid=?", transactionId, productId, uuid);
    }

    public PaymentLogEntry findByPurchaseId(String purchaseId, String productId, String uuid) {
        return find("purchase_id=? and product_id=? and uuid=?", purchaseId, productId, uuid);
    }

    /**
     * The order is paid by the store purchase of transactionId.
     */
    public void recordTransaction(String productId, String transactionId, String purchaseId, String uuid) {
        ContentValues values = new ContentValues();
        values.put("transaction_id", transactionId);
        values.put("status", 2);
        // Updates every row with these three keys; when no order was created for them, zero rows
        // change and nothing reports it.
        getWritableDatabase().update("payment_log", values, "purchase_id=? and product_id=? and uuid=?",
                new String[]{purchaseId, productId, uuid});
    }

    public void markPending(String transactionId) {
        // Matches on transaction_id alone, so every row carrying this store token changes,
        // whatever its product or uuid.
        setStatus(4, "transaction_id=?", transactionId);
    }

    public void markCommitted(String purchaseId) {
        // Matches on purchase_id alone, so all rows for this order become 3 regardless of product
        // or uuid.
        setStatus(3, "purchase_id=?", purchaseId);
    }

    private void setStatus(int status, String where, String arg) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        getWritableDatabase().update("payment_log", values, where, new String[]{arg});
    }

    private PaymentLogEntry find(String where, String... args) {
        // The "1" limit with issue_date descending keeps only the newest match; the finally block
        // closes the cursor even when building the entry throws.
        Cursor cursor = getReadableDatabase().query("payment_log", null, where, args, null, null, "issue_date desc", "1");
        try {
            return cursor.moveToNext() ? new PaymentLogEntry(cursor) : null;
        } finally {
            cursor.close();
        }
    }
}
