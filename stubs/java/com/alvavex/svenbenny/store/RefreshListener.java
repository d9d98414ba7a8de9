// Stand-in for the store billing library: the refresh callback (see StoreBilling).
package com.alvavex.svenbenny.store;

/**
 * Told whether the purchases changed when they were refreshed.
 */
public interface RefreshListener {
    void onRefreshed(boolean changed);
}
