package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Asks to show the subscriptions that can be bought.
 */
public class SubscriptionPopupEvent {
}
