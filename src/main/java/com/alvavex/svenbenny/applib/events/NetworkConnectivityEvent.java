/*
 * One event type for both directions: a request to start the receiver, and the receiver's report.
 */
package com.alvavex.svenbenny.applib.events;

/**
 * Either asks for the connectivity receiver (startBroadcastReceiver) or reports the connection
 * state the receiver saw (hasConnection).
 */
public class NetworkConnectivityEvent {
    public boolean startBroadcastReceiver;
    public boolean hasConnection;
}
