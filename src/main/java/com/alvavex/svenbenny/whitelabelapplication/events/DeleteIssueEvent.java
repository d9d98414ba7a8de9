/*
 * Event carrying the product to delete; the no-argument constructor leaves mProduct null until it
 * is assigned.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

/**
 * Asks to delete a downloaded issue from the device.
 */
public class DeleteIssueEvent {
    public ProductInfo mProduct;

    public DeleteIssueEvent() {
    }

    public DeleteIssueEvent(ProductInfo product) {
        mProduct = product;
    }
}
