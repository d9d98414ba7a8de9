/*
 * Dialog button listener for the single-issue activity: the neutral button finishes the activity,
 * and any other button leaves it open.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.DialogInterface;

final class LicenseDialogCancelListener implements DialogInterface.OnClickListener {
    final SingleIssueActivity activity;

    LicenseDialogCancelListener(SingleIssueActivity act) {
        this.activity = act;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Other button codes reach default and do nothing.
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                this.activity.finish();
                break;
            default:
                break;
        }
    }
}
