/*
 * Single-method callback carrying a licence result code.
 */
package com.alvavex.svenbenny.whitelabelapplication;

/**
 * Receives the result of a licence check: 0 licensed, 1 not licensed, 2 application error.
 */
public interface LicenseListener {
    void onLicenseResult(int error);
}
