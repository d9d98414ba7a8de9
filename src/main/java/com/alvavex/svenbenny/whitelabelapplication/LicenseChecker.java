/*
 * Static read of a stored licence flag from a private preference file; it never runs a check
 * itself.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Context;

/**
 * Reads the result of the last licence check, as ExpansionFileHelper.LicenseCallback stored it.
 */
public final class LicenseChecker {
    public static final String PREFS = "Single_issue_file";
    public static final String KEY_LICENSED = "licensed";

    private LicenseChecker() {
    }

    public static boolean isLicensed(Context context) {
        // Gives false when no check has stored the key yet.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_LICENSED, false);
    }
}
