/*
 * Carries one purchase's ProductInfo and listener to the store. When the store reports, it maps
 * the raw code through the owner's toStoreResult, so 0 arrives as 1, and passes it with that same
 * ProductInfo to the listener. When no listener was given, it only logs.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import com.alvavex.svenbenny.mibkit.utils.LogUtil;
import com.alvavex.svenbenny.store.PurchaseResultListener;

final class PurchaseCallback implements PurchaseResultListener {
    ProductInfo product;
    PurchaseListener listener;
    final BillingManager owner;

    public PurchaseCallback(BillingManager manager, ProductInfo product, PurchaseListener listener) {
        owner = manager;
        this.product = product;
        this.listener = listener;
    }

    @Override
    public final void onPurchaseResult(int result) {
        if (listener == null) {
            LogUtil.warn(BillingManager.TAG, (new StringBuilder()).append("Purchase is complete but has no listener. product: ").append(product).toString());
            return;
        }

        listener.onPurchaseComplete(owner.toStoreResult(result), product);
    }
}
