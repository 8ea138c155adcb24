package net.talveren.gamelib.payment.internal;

/**
 * The purchase side that Shop holds; BillingManager implements it.
 */
public interface PurchaseHandler {
}
