/*
 * EventBus message with the outcome of refreshLibrary; exception is set exactly when success is
 * false.
 */
package com.alvavex.svenbenny.serviceplus.events;

/**
 * Posted when a library fetch has ended.
 */
public class ServicePlusGetLibraryCompleteEvent {
    public final boolean success;
    /** Why it failed, or null. */
    public final Exception exception;

    public ServicePlusGetLibraryCompleteEvent(boolean success, Exception exception) {
        this.success = success;
        this.exception = exception;
    }
}
