/*
 * Positive button calls detachFromApplication on the single-issue activity, negative finishes it,
 * and other buttons do nothing.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.DialogInterface;

final class LicenseDialogListener implements DialogInterface.OnClickListener {
    final SingleIssueActivity activity;

    LicenseDialogListener(SingleIssueActivity act) {
        this.activity = act;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                this.activity.detachFromApplication();
                break;
            // Falls through into default, which only breaks, so the outcome is unchanged.
            case DialogInterface.BUTTON_NEGATIVE:
                this.activity.finish();
            default:
                break;
        }
    }
}
