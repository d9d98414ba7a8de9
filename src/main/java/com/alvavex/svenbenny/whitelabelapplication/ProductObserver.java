/*
 * Callback interface with one method, called when the featured product changes.
 */
package com.alvavex.svenbenny.whitelabelapplication;

/**
 * Told when the current (featured) product changes.
 */
public interface ProductObserver {
    void onProductChanged();
}
