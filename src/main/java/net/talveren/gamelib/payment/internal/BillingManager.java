/*
 * Connects billing-client results to the payment log database and to caller listeners. init must
 * run first: it builds the BillingService and stores the Payment and PaymentLogDatabase that the
 * other methods read. recoverUnfinished and filterUncommitted keep only store purchases whose
 * developer payload is empty or equals the hashed uuid of the signed-in user, and check each one
 * against payment_log rows. reportFailure and reportException turn a failed result or an exception
 * into a numeric error code on a PaymentListener. The purchase and consume callbacks call
 * reportFailure first and stop when it returns true.
 */
package net.talveren.gamelib.payment.internal;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.core.GLog;
import net.talveren.gamelib.core.GamelibApi;
import net.talveren.gamelib.payment.Payment;
import net.talveren.gamelib.payment.PaymentListener;

public class BillingManager implements PurchaseHandler {

    /**
     * Log tag passed to every GLog call in this class.
     */
    public static final String TAG = "p";

    /**
     * HelperClass インターフェース.
     */
    public Payment payment = null;

    /**
     * 内部購入通信用.
     */
    public BillingService billing = null;
    /**
     * Shared with the callbacks, which read and write payment_log through helper.database.
     */
    public PaymentLogDatabase database = null;

    /**
     * init.
     *
     * @param context Activity.
     */
    public void init(Context context, Payment payment, PaymentLogDatabase database) {
        billing = new BillingService(context);
        // True only when GLDev is enabled and the "v4" extra data is exactly "1"; any other value,
        // or a null one, leaves it false.
        billing.belEnabled = GLDev.isEnabled() && "1".equals(GamelibApi.getExtraData(context, "v4"));
        this.database = database;
        this.payment = payment;
    }

    /**
     * 復元処理
     */
    public void recoverUnfinished(List<PurchaseData> data) {
        // With no uuid nothing is recovered and no row is touched, so recovery waits until a user
        // is authorized.
        String uuid = payment.getUuid();
        if (TextUtils.isEmpty(uuid)) {
            GLog.i(TAG, "Return because not authorized!");
            return;
        }

        for (PurchaseData purchase : data) {
            if (false == isOwnedBy(uuid, purchase)) {
                continue;
            }
            String transactionId = purchase.purchaseToken;
            String productId = purchase.productId;
            // First lookup is by purchase token, product and user; the fallback below runs only
            // when this finds nothing.
            PaymentLogEntry entry = database.findByTransactionId(transactionId, productId, uuid);
            String purchaseId = (null != entry ? entry.purchaseId : null);

            if (null == entry) {

                {
                    String[] args = new String[]{productId, uuid, Integer.toString(1)};
                    // Takes the newest row for this product and user that is still at status 1, so
                    // a request logged before the store returned a token can be matched to this
                    // purchase.
                    Cursor cursor = database.getReadableDatabase().rawQuery("select * from payment_log where product_id=? and uuid=? and status=? order by issue_date desc limit 1;", args);
                    entry = null;
                    if (cursor.moveToNext()) {
                        entry = new PaymentLogEntry(cursor);
                    }
                    cursor.close();
                }
                if (entry != null) {
                    purchaseId = entry.purchaseId;

                    /**トランザクションログが存在している場合はリクエスト中の復元とみなし、基本update処理を行う**/
                    {
                        //purchase ID が存在するので正常な値ステータスだけアップデート
                        database.recordTransaction(productId, transactionId, purchaseId, uuid);

                        //保留中の購入はステータスを記録
                        if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                            database.markPending(transactionId);
                        }
                    }
                } else {
                    // An empty id sends this purchase into the synthesized-entry branch below.
                    purchaseId = "";
                }
            }

            // Reached when no row matched by token and no status-1 row exists, or when the row
            // matched by token has an empty purchaseId.
            if (TextUtils.isEmpty(purchaseId)) {

                {
                    String[] args = new String[]{transactionId};
                    // Deletes every row already carrying this token, so the entry created below is
                    // the only one for it.
                    database.getWritableDatabase().delete("payment_log", "transaction_id=?", args);
                }
                // Built only from user and token, so it is the same on every run: uuid "u1" and
                // token "t9" give "_UNKNOWN_u1_t9".
                purchaseId = "_UNKNOWN_" + uuid + "_" + transactionId;

                //同じ purchase_id が存在した（購入時の二重実行の場合、のこってた）場合は、スキップ
                {
                    {
                        Vector<PaymentLogEntry> vector = new Vector<PaymentLogEntry>();
                        String[] args = new String[]{purchaseId};
                        Cursor cursor = database.getReadableDatabase().rawQuery("select * from payment_log where purchase_id=? order by issue_date desc;", args);
                        while (cursor.moveToNext()) {
                            vector.add(new PaymentLogEntry(cursor));
                        }

                        cursor.close();
                        // If any row already has this id, the purchase is skipped and nothing new
                        // is written for it.
                        if (0 < vector.size()) {
                            continue;
                        }
                    }
                }

                //エントリを作成できた場合はログに登録する。
                if (null != database.createEntry(purchaseId, productId, uuid)) {

                    //ログに登録しておく
                    // Reached only when createEntry returned a row.
                    database.recordTransaction(productId, transactionId, purchaseId, uuid);

                    if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                        //保留中の場合のみ　ログにステータスも登録
                        database.markPending(transactionId);
                    }
                }
            }

        }

    }

    /**
     * True for every state except PENDING, so a purchased item counts as consumable and a pending
     * one does not.
     */
    public boolean isConsumable(PurchaseData purchase) {
        return purchase.purchaseState != Purchase.PurchaseState.PENDING;
    }

    /**
     * A null or empty payload counts as owned by any user; otherwise the payload must equal
     * BillingService.hashUuid(uuid) exactly.
     */
    public boolean isOwnedBy(String uuid, PurchaseData receipt) {
        String hash = BillingService.hashUuid(uuid);
        String developerPayload = receipt.developerPayload;
        return TextUtils.isEmpty(developerPayload) || developerPayload.equals(hash);
    }

    /**
     * Returns a new list and leaves the input unchanged; it is empty when no user is authorized.
     */
    public List<PurchaseData> filterUncommitted(List<PurchaseData> purchases) {
        List<PurchaseData> result = new ArrayList<PurchaseData>();
        String uuid = payment.getUuid();
        if (TextUtils.isEmpty(uuid)) {
            GLog.i(TAG, "Return empty purchases because not authorized!");
            return result;
        }

        for (PurchaseData purchase : purchases) {
            if (false == isOwnedBy(uuid, purchase)) {
                continue;
            }

            String productId = purchase.productId;
            GLog.i(TAG, "Found purchase, productId: " + productId);

            //コミット済み・エラーの購入は除外
            String purchaseId = purchase.purchaseId;
            // Looks up by the purchase's purchaseId, not by its token. A purchase is kept when
            // there is no row or when the row's status is neither 3 nor 10.
            PaymentLogEntry entry = database.findByPurchaseId(purchaseId, productId, uuid);
            if (entry != null && (entry.status == 3
                    || entry.status == 10)) {
                GLog.i(TAG, "The purchase has been committed or error!");
            } else {
                result.add(purchase);
            }

        }
        return result;
    }

    /**
     * 結果のエラー報告＆callback.
     *
     * @param result   結果. (not null)
     * @param listener callback. (nullable)
     * @return エラーあり.
     */
    public boolean reportFailure(PaymentResult result, PaymentListener<?> listener) {
        // Returns false on success without calling the listener; true tells the caller to stop,
        // whether or not a listener was given.
        if (result.isSuccess()) {
            return false;
        }
        if (listener != null) {
            int status = result.responseCode;
            boolean isCanceled = (status == BillingClient.BillingResponseCode
                    .USER_CANCELED);
            boolean isServiceUnavailable =
                    (status == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) ||
                            (status == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
            // USER_CANCELED gives 17100, SERVICE_UNAVAILABLE or BILLING_UNAVAILABLE give 17214,
            // and any other code gives 17220 with result.toString() as the message. With a null
            // listener no code is chosen and no log is sent.
            final int code;
            String message = "";
            if (isCanceled) {
                code = 17100;
                message = "The payment transaction is cancelled";
            } else if (isServiceUnavailable) {
                code = 17214;
                message = "Payment service is unavailable";
            } else {
                //エラー箇所のログを出力する

                if (payment != null) {
                    // Sent only for the 17220 case, and only when payment is set.
                    payment.sendLogOnce("WGL_AND_GOOGLE_PLAY_STORE_INTERNAL_ERROR", result.toString(), "<!subteam^SUBTEAM_ID>");
                }

                code = 17220;
                message = result.toString();

            }
            listener.onError(code, message);
        }
        return true;
    }

    /**
     * 結果のエラー報告＆callback. 又は同型の例外
     *
     * @param e        例外.
     * @param listener callback. (nullable)
     */
    public void reportException(Exception e, PaymentListener<?> listener) {
        // IllegalStateException is reported as 17219 with no log; every other exception sends its
        // message as a log and reports 17220. That log is sent even when listener is null.
        if (e instanceof IllegalStateException) {
            //処理が既に実行中のケース
            if (listener != null) {
                listener.onError(
                        17219, "The process is already in progress");
            }
        } else {
            String errorLog = e.getMessage();
            if (payment != null) {
                payment.sendLogOnce("WGL_AND_GOOGLE_PLAY_STORE_INTERNAL_ERROR", errorLog, "<!subteam^SUBTEAM_ID>");
            }

            if (listener != null) {
                listener.onError(17220, e.getMessage());
            }
        }
    }
}
