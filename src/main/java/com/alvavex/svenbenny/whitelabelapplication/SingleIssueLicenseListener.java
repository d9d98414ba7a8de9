/*
 * License callback for the single-issue activity that picks one of three outcomes from the
 * returned error code and the stored license state.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.pm.ActivityInfo;
import android.widget.Toast;

import com.ironlifemag.ironlife.R;
import com.alvavex.svenbenny.mibkit.utils.LogUtil;
import com.alvavex.svenbenny.whitelabelapplication.LicenseChecker;
import com.alvavex.svenbenny.whitelabelapplication.LicenseListener;

final class SingleIssueLicenseListener implements LicenseListener {
    final SingleIssueActivity activity;

    SingleIssueLicenseListener(SingleIssueActivity act) {
        this.activity = act;
    }

    @Override
    public final void onLicenseResult(int error) {
        // Error code 2 is handled as fatal: a toast is shown and the activity finishes without
        // checking the license state.
        if (error == 2) {
            Toast.makeText(this.activity.getApplicationContext(), R.string.single_issue_license_app_fail, Toast.LENGTH_LONG).show();
            LogUtil.warn(SingleIssueActivity.TAG, "License Check returned Application error.. Fatal.");
            activity.finish();
        } else if (LicenseChecker.isLicensed(this.activity.getApplicationContext())) {
            this.activity.onLicenseValid();
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            this.activity.showLicenseFailure();
        }
    }
}
