/*
 * Carries the result code of a purchase together with the product it concerns; the constructor
 * sets both.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

/**
 * The result of a purchase (a BillingManager result code, 1 = bought, 99 = no billing).
 */
public class ProductPurchasedEvent {
    public int mResult;
    public ProductInfo mProduct;

    public ProductPurchasedEvent(int result, ProductInfo product) {
        mResult = result;
        mProduct = product;
    }
}
