/*
 * EventBus message sent once per init; on failure, exception holds the read or parse error.
 */
package com.alvavex.svenbenny.serviceplus.events;

/**
 * Posted when ServicePlusManager.init has loaded the cached app config and library.
 */
public class ServicePlusInitCompleteEvent {
    public final boolean success;
    /** Why it failed, or null. */
    public final Exception exception;

    public ServicePlusInitCompleteEvent(boolean success, Exception exception) {
        this.success = success;
        this.exception = exception;
    }
}
