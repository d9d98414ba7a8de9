/*
 * Wraps one subscription product's JSON and reads fields on demand; a missing id gives 0 and a
 * missing title gives "".
 */
package com.alvavex.svenbenny.serviceplus.pojos;

import org.json.JSONObject;

/**
 * A subscription product as Service Plus describes it.
 */
public class ServicePlusSubscription {
    private final JSONObject json;

    public ServicePlusSubscription(JSONObject json) {
        this.json = json;
    }

    public long getId() {
        return json.optLong("id");
    }

    public String getTitle() {
        return json.optString("title");
    }

    /**
     * @param storeKey "google", "amazon" or ""
     * @return The product id in that store, null if it is not sold there
     */
    public String getProductIdentifier(String storeKey) {
        // Looks the store key up inside the productIdentifiers object; a key that is absent gives
        // null.
        return json.optJSONObject("productIdentifiers").optString(storeKey, null);
    }
}
