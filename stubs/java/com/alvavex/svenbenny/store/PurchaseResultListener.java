// Stand-in for the store billing library: the purchase callback (see StoreBilling).
package com.alvavex.svenbenny.store;

/**
 * Gets the store code of a purchase.
 */
public interface PurchaseResultListener {
    void onPurchaseResult(int result);
}
