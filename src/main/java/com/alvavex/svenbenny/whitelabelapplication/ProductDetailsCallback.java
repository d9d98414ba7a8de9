/*
 * Receives the store's answer to one product details query and passes it to the app's listener,
 * keyed by the app's product ids. The constructor indexes the requested ProductInfo objects by SKU
 * and keeps the exact requests. That lets a raw result of 2 be retried through the owner with the
 * same requests and this callback. Any other result is matched back to ProductInfo ids and mapped
 * through toStoreResult.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import com.alvavex.svenbenny.mibkit.utils.LogUtil;
import com.alvavex.svenbenny.store.ProductDetails;
import com.alvavex.svenbenny.store.ProductDetailsResultListener;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

final class ProductDetailsCallback implements ProductDetailsResultListener {
    ProductDetailsListener listener;
    Map<String, ProductInfo> productsByKey;
    Collection<ProductDetails> products;
    final BillingManager owner;

    public ProductDetailsCallback(BillingManager manager,
                                  ProductDetailsListener listener, Collection<ProductInfo> productList,
                                  Collection<ProductDetails> productDetails) {
        owner = manager;
        this.listener = listener;
        productsByKey = new HashMap<String, ProductInfo>();
        for (ProductInfo product : productList) {
            // A later ProductInfo with the same SKU replaces the earlier one.
            productsByKey.put(product.getSku(), product);
        }
        products = productDetails;
    }

    @Override
    public final void onProductDetailsResult(int result, Collection<ProductDetails> productDetails) {
        if (listener == null) {
            LogUtil.warn(BillingManager.TAG, "ProductDetails is complete but has no listener.");
        } else if (result == 2) {
            owner.retryProductDetails(this);
        } else {
            // product details mapped to the ids of their products
            Map<Long, ProductDetails> productDetailsMap = new HashMap<Long, ProductDetails>();
            // A null detail list still reaches the listener as an empty map, never as null.
            if (productDetails != null) {
                for (ProductDetails productDetail : productDetails) {
                    // Details whose product id matches no requested SKU are dropped.
                    ProductInfo productInfo = productsByKey.get(productDetail.getProductId());
                    if (productInfo != null) {
                        productDetailsMap.put(productInfo.getId(), productDetail);
                    }
                }
            }

            // For example, raw 0 reaches the listener as 1 together with the matched map.
            listener.onProductsLoaded(owner.toStoreResult(result), productDetailsMap);
        }
    }
}
