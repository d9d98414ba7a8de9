/*
 * Gets a purchase's result code, 99 when billing was unavailable, plus its product.
 */
package com.alvavex.svenbenny.whitelabelapplication;

public interface PurchaseListener {
    public void onPurchaseComplete(int resultCode, ProductInfo prodInfo);
}
