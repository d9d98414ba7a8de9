package com.alvavex.svenbenny.applib.analytics;

import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the analytics SDKs (Localytics, Omniture, Flurry, Google Analytics): one plain
 * tracker that records in memory what its provider would be sent.
 */
public class AnalyticsTracker {

    /** What all trackers were sent, as "provider key: screen tag" or "provider key: event params". */
    public static final List<String> SENT = Collections.synchronizedList(new ArrayList<String>());

    private final AnalyticsConfig config;

    public AnalyticsTracker(AnalyticsConfig config) {
        this.config = config;
    }

    /** A screen view when the event has a screen tag, else the named event with its parameters. */
    public void track(AnalyticsEvent event) {
        String what = event.mScreenTag != null ? "screen " + event.mScreenTag : event.mEvent + " " + event.mParameters;
        SENT.add(config.provider + " " + config.key + ": " + what);
    }
}
