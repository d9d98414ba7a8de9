/*
 * Callback for issue loads; it is called only when the request and the parsing both succeed.
 */
package com.alvavex.svenbenny.serviceplus;

import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue;

import java.util.List;

/**
 * Receives the issues asked for with ServicePlusManager.observeIssues, on the worker thread.
 */
public interface ServiceCallback {
    void onIssuesLoaded(List<ServicePlusIssue> issues);
}
