/*
 * Wraps the server's JSON object and reads the id lists from it on each call, returning fresh
 * lists. The upToDate flag tells cached data from fetched data and can be changed afterwards,
 * unlike AppConfig's.
 */
package com.alvavex.svenbenny.serviceplus.pojos;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The user's library from Service Plus: the product ids the app offers, owns and has to drop.
 */
public class Library {
    private final JSONObject json;
    /**
     * Volatile because setUpToDate may run on another thread than the readers.
     */
    private volatile boolean upToDate;

    /**
     * @param json     The library as the server sends it
     * @param upToDate False for a library read from the cache of an earlier start
     */
    public Library(JSONObject json, boolean upToDate) {
        this.json = json;
        this.upToDate = upToDate;
    }

    public boolean isUpToDate() {
        return upToDate;
    }

    public void setUpToDate(boolean upToDate) {
        this.upToDate = upToDate;
    }

    /** @return Ids of the products that carry an expiry date */
    public List<Long> getExpiredProducts() {
        List<Long> ids = new ArrayList<>();
        // The keys of expiredProducts are product ids as decimal strings, e.g. {"17": ..., "42":
        // ...} gives [17, 42]; a non-numeric key throws NumberFormatException.
        Iterator<String> keys = json.optJSONObject("expiredProducts").keys();
        while (keys.hasNext()) {
            ids.add(Long.valueOf(keys.next()));
        }
        return ids;
    }

    /** @return Expiry as "yyyy-MM-dd'T'HH:mm:ss'Z'" (UTC) */
    public String getExpiredProductExpiryDate(long id) {
        // The id is turned back into the string key; an id not in the map gives null.
        return json.optJSONObject("expiredProducts").optString(String.valueOf(id), null);
    }

    public List<Long> getAvailableIssues() {
        return ids("availableIssues");
    }

    public List<Long> getAvailableSubscriptionProducts() {
        return ids("availableSubscriptionProducts");
    }

    /** @return Subscriptions the server holds as bought by this user */
    public List<Long> getActiveSubscriptionProducts() {
        return ids("activeSubscriptionProducts");
    }

    /** @return Issues the user may read without buying them */
    public List<Long> getEntitlements() {
        return ids("entitlements");
    }

    public long getFeaturedContentId() {
        return json.optLong("featuredContentId");
    }

    public boolean hasFeaturedContent() {
        // 0 stands for no featured content, the same value optLong gives for a missing key.
        return getFeaturedContentId() != 0;
    }

    private List<Long> ids(String name) {
        JSONArray array = json.optJSONArray(name);
        List<Long> ids = new ArrayList<>();
        // A missing array gives an empty list, never null; optLong turns a numeric string into its
        // value and anything else into 0, e.g. ["5", "x"] gives [5, 0].
        for (int i = 0; array != null && i < array.length(); i++) {
            ids.add(array.optLong(i));
        }
        return ids;
    }
}
