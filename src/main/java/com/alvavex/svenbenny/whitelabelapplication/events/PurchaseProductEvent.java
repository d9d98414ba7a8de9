/*
 * Event carrying the product to buy; SubscriptionPopup posts one for each chosen subscription.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

/**
 * Asks to buy a product.
 */
public class PurchaseProductEvent {
    public ProductInfo mProduct;

    public PurchaseProductEvent() {
    }

    public PurchaseProductEvent(ProductInfo product) {
        mProduct = product;
    }
}
