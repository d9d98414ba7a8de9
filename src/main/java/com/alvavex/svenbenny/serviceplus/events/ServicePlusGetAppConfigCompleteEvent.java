/*
 * EventBus message with the outcome of fetchAppConfig; exception is set exactly when success is
 * false.
 */
package com.alvavex.svenbenny.serviceplus.events;

/**
 * Posted when an app config fetch has ended.
 */
public class ServicePlusGetAppConfigCompleteEvent {
    public final boolean success;
    /** Why it failed, or null. */
    public final Exception exception;

    public ServicePlusGetAppConfigCompleteEvent(boolean success, Exception exception) {
        this.success = success;
        this.exception = exception;
    }
}
