package net.talveren.gamelib.payment.internal.shop;

/**
 * Debug switches of Shop's purchases, for every later purchase in the process.
 */
public class PurchaseSettings {
    /**
     * A paid purchase's commit fails without reaching the server.
     */
    public static boolean sForceFailPurchaseCommit = false;
    /**
     * A committed purchase is not consumed.
     */
    public static boolean sSkipConsumePurchase = false;
    /**
     * The product list keeps products that the store lacks.
     */
    public static boolean sPrioritizeGameLibProductList = false;
}
