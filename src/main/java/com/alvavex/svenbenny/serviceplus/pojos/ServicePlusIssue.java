/*
 * Wraps one issue's JSON and reads fields on demand; missing id or mibId give 0 and a missing
 * title gives "".
 */
package com.alvavex.svenbenny.serviceplus.pojos;

import org.json.JSONObject;

/**
 * An issue as Service Plus describes it.
 */
public class ServicePlusIssue {
    private final JSONObject json;

    public ServicePlusIssue(JSONObject json) {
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
     * @return The product id in that store, null if the issue is not sold there
     */
    public String getProductIdentifier(String storeKey) {
        // Looks the store key up inside the productIdentifiers object; a key that is absent gives
        // null.
        return json.optJSONObject("productIdentifiers").optString(storeKey, null);
    }

    /** @return Id of the issue's MIB file, reported with a download complete */
    public int getMibId() {
        return json.optInt("mibId");
    }
}
