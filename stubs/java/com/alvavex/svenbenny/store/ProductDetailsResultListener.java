// Stand-in for the store billing library: the details callback (see StoreBilling).
package com.alvavex.svenbenny.store;

import java.util.Collection;

/**
 * Gets the store's answer (a store code) to a details query.
 */
public interface ProductDetailsResultListener {
    void onProductDetailsResult(int result, Collection<ProductDetails> productDetails);
}
