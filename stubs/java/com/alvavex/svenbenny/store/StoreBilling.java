// Stand-in for the store billing library (Amazon / Google Play in-app billing): it answers unpaid;
// nothing is owned and a purchase is cancelled, unless a test marked the product bought.
package com.alvavex.svenbenny.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;

import com.alvavex.svenbenny.billing.events.BillingManagerInitCompleteEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The store's billing. Store codes: 0 ok, 1 user cancelled, 2 service unavailable (try again),
 * 3 billing unavailable.
 */
public enum StoreBilling {
    INSTANCE;

    private static final Set<String> bought = new HashSet<>();
    private static boolean ready;

    /** Starts billing for store 1 (Amazon) or 2 (Google); 0 is no store. */
    public void start(int storeType, Context context) {
        ready = storeType == 1 || storeType == 2;
        BillingManagerInitCompleteEvent event = new BillingManagerInitCompleteEvent();
        event.mResponscode = ready ? 0 : 3;
        EventBus.getDefault().post(event);
    }

    /** Every requested product exists in the store. */
    public void queryProductDetails(List<ProductDetails> products, ProductDetailsResultListener listener) {
        listener.onProductDetailsResult(0, new ArrayList<>(products));
    }

    public void retryProductDetails(Collection<ProductDetails> products, ProductDetailsResultListener listener) {
        listener.onProductDetailsResult(0, new ArrayList<>(products));
    }

    public static boolean isReady() {
        return ready;
    }

    public static void stop() {
        ready = false;
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** The user cancels, unless a test marked the product bought. */
    public static void purchase(Activity activity, ProductDetails product, PurchaseResultListener listener) {
        listener.onPurchaseResult(isPurchased(product) ? 0 : 1);
    }

    /** Purchases never change behind the app's back. */
    public static void refreshPurchases(RefreshListener listener) {
        listener.onRefreshed(false);
    }

    public static boolean isPurchased(ProductDetails product) {
        return bought.contains(product.getProductId());
    }

    /** Tests only: the store then reports the product as bought. */
    public static void markPurchased(String sku) {
        bought.add(sku);
    }
}
