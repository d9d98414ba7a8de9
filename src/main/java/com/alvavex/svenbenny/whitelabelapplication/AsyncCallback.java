/*
 * Reports either a failure or a value of type T when deferred work ends.
 */
package com.alvavex.svenbenny.whitelabelapplication;

/**
 * Result of a call that finishes later.
 */
public interface AsyncCallback<T> {
    void onError(Exception e);

    void onSuccess(T result);
}
