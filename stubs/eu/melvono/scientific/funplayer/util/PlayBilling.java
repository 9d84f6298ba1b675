// Stand-in for Google Play in-app billing; it answers unpaid: a purchase fails, a query finds none.
package eu.melvono.scientific.funplayer.util;

/** Buys and looks up in-app products of this user. */
public final class PlayBilling {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    /** Whether the user has paid; only tests set it. */
    private static boolean paid;

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result);
    }

    private PlayBilling() {
    }

    /** Buys sku and tells listener how it went. */
    public static void launchPurchaseFlow(String sku, OnPurchaseFinishedListener listener) {
        listener.onPurchaseFinished(paid ? new IabResult(RESULT_OK, "Bought " + sku)
                : new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing unavailable"));
    }

    /** Whether sku has been bought. */
    public static boolean queryPurchase(String sku) {
        return paid;
    }
}
