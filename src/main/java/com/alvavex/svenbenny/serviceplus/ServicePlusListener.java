/*
 * Callback for subscription loads; ServicePlusManager calls exactly one of the two methods per
 * request, with the full list or onError.
 */
package com.alvavex.svenbenny.serviceplus;

import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription;

import java.util.List;

/**
 * Receives the subscriptions asked for with ServicePlusManager.observeProducts, on the worker
 * thread.
 */
public interface ServicePlusListener {
    void onSubscriptionsLoaded(List<ServicePlusSubscription> subscriptions);

    void onError();
}
