/*
 * Event carrying the product to show and whether the library grid is narrowed to it.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

/**
 * Asks the library to show a product.
 */
public class IssuePreviewEvent {
    public ProductInfo mProduct;
    /** Show only this product. */
    public boolean mOnlyThisProduct;
}
