/*
 * Receives a mapped result code and product details keyed by product id.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import com.alvavex.svenbenny.store.ProductDetails;

import java.util.Map;

public interface ProductDetailsListener {
    public void onProductsLoaded(int resultCode, Map<Long, ProductDetails> productDetails);
}
