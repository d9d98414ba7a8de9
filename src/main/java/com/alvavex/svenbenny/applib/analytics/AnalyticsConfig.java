/*
 * Holds the settings the AnalyticsManager hands to one AnalyticsTracker when it starts.
 */
package com.alvavex.svenbenny.applib.analytics;

/**
 * One provider to report to, with its key (and tracking server, Omniture only).
 */
public class AnalyticsConfig {
    public AnalyticsProvider provider;
    public String key;
    public String trackingServer;
}
