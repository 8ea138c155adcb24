/*
 * Forcibly ends an in-flight purchase. When the manager's current action is launchPurchaseFlow, it
 * clears pending state and reports a USER_CANCELED result to the parked callback.
 */
package net.talveren.gamelib.payment.internal;

import com.android.billingclient.api.BillingClient;

import net.talveren.gamelib.core.GLog;

public class PurchaseCancelTask implements Runnable {

    public final BillingService manager;
    public PurchaseCancelTask(BillingService manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // The literal comes first, so a null currentAction just ends the task.
        if (!"launchPurchaseFlow".equals(
                this.manager.currentAction)) {
            return;
        }

        GLog.i(BillingService.TAG, "Forcibly canceling the current payment.");

        this.manager.clearPending();

        // pendingCallback is read after clearPending, so the cancel is reported only if that call
        // leaves the field set.
        if (this.manager.pendingCallback != null) {
            ((PurchaseResultHandler) this.manager.pendingCallback).handle(new PaymentResult(
                    BillingClient.BillingResponseCode.USER_CANCELED,
                    "Forced cancellation."), null);
        }
    }
}
