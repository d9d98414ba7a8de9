/*
 * Wraps the server's JSON object and reads each setting from it on every call, so nothing is
 * parsed up front. The missing-key defaults come from the org.json opt methods.
 */
package com.alvavex.svenbenny.serviceplus.pojos;

import org.json.JSONObject;

/**
 * The app config from Service Plus. Keys that are missing give null, 0 or false.
 */
public class AppConfig {
    /**
     * Never copied or changed here, so getters always see the JSON passed in.
     */
    private final JSONObject json;
    private final boolean upToDate;

    /**
     * @param json     The config as the server sends it
     * @param upToDate False for a config read from the cache of an earlier start
     */
    public AppConfig(JSONObject json, boolean upToDate) {
        this.json = json;
        this.upToDate = upToDate;
    }

    public boolean isUpToDate() {
        return upToDate;
    }

    public String getLocalyticsKey() {
        // The null fallback makes a missing key give null rather than an empty string; the other
        // analytics key getters behave the same way.
        return json.optString("localyticsKey", null);
    }

    public String getOmnitureKey() {
        return json.optString("omnitureKey", null);
    }

    public String getOmnitureTrackingServer() {
        return json.optString("omnitureTrackingServer", null);
    }

    public String getFlurryKey() {
        return json.optString("flurryKey", null);
    }

    public String getGoogleAnalyticsKey() {
        return json.optString("googleAnalyticsKey", null);
    }

    /** @return The issue that comes with the app, 0 for none */
    public long getInclusiveIssueId() {
        // optLong gives 0 when the key is missing, which is the "none" value.
        return json.optLong("inclusiveIssueId");
    }

    public boolean isSubscriptionApiEnabled() {
        // optBoolean gives false when the key is missing, so a feature stays off unless the server
        // enables it.
        return json.optBoolean("subscriptionApiEnabled");
    }

    public boolean isSharingEnabled() {
        return json.optBoolean("sharingEnabled");
    }
}
