package com.alvavex.svenbenny.whitelabelapplication;

import com.alvavex.svenbenny.serviceplus.ServicePlusManager;

final class OpenIssueRunnable implements Runnable {
    final SingleIssueActivity activity;
    final String key;

    OpenIssueRunnable(SingleIssueActivity act, String key) {
        activity = act;
        this.key = key;
    }

    @Override
    public final void run() {
        // Opens the issue with the flag set to false. The flag variant passes true.
        this.activity.issueOpener.open(key, ServicePlusManager.INSTANCE.getAppKey(), false);
    }
}
