// Stand-in for the store billing library: product details (see StoreBilling).
package com.alvavex.svenbenny.store;

/**
 * A store product: its SKU and type (0 item, 1 subscription).
 */
public class ProductDetails {
    private final String sku;
    private final int type;

    public ProductDetails(String sku, int type) {
        this.sku = sku;
        this.type = type;
    }

    public String getProductId() {
        return sku;
    }
}
