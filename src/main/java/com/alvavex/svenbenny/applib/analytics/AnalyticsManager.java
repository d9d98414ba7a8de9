/*
 * Keeps one app-wide list of AnalyticsTracker objects and fans each AnalyticsEvent out to all of
 * them. start() must run first: it fills the list and registers the manager on the default
 * EventBus, after which every posted AnalyticsEvent reaches onEvent.
 */
package com.alvavex.svenbenny.applib.analytics;

import android.content.Context;

import de.greenrobot.event.EventBus;

import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports every AnalyticsEvent posted on the EventBus to each started provider.
 */
public class AnalyticsManager {

    private static AnalyticsManager instance;

    private final List<AnalyticsTracker> trackers = new ArrayList<AnalyticsTracker>();

    public static synchronized AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    /** (Re)starts one tracker per config; the providers of an earlier start are dropped. */
    public synchronized void start(Context context, ArrayList<AnalyticsConfig> configs) {
        // Without this clear, a second start would keep the old trackers, so each event would
        // reach the same provider twice.
        trackers.clear();
        for (AnalyticsConfig config : configs) {
            trackers.add(new AnalyticsTracker(config));
        }
        // The manager stays registered across restarts; registering it a second time would throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Synchronized with start, so an event never sees the list half rebuilt.
     */
    public synchronized void onEvent(AnalyticsEvent event) {
        for (AnalyticsTracker tracker : trackers) {
            tracker.track(event);
        }
    }
}
