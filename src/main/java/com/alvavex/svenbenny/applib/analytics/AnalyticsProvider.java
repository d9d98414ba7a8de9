package com.alvavex.svenbenny.applib.analytics;

/**
 * The analytics services the app config can name.
 */
public enum AnalyticsProvider { Localytics, Omniture, Flurry, Google }
