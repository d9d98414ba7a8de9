/*
 * Carries the billing setup response code to subscribers once setup ends.
 */
package com.alvavex.svenbenny.billing.events;

/**
 * Posted when the store billing has started; 0 means billing is available.
 */
public class BillingManagerInitCompleteEvent {
    public int mResponscode;
}
