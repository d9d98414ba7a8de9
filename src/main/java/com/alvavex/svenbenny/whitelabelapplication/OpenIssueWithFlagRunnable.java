package com.alvavex.svenbenny.whitelabelapplication;

import com.alvavex.svenbenny.serviceplus.ServicePlusManager;

final class OpenIssueWithFlagRunnable implements Runnable {
    final SingleIssueActivity activity;
    final String key;

    OpenIssueWithFlagRunnable(SingleIssueActivity act, String key) {
        activity = act;
        this.key = key;
    }

    @Override
    public final void run() {
        // Same as OpenIssueRunnable but passes true as the open flag.
        this.activity.issueOpener.open(key, ServicePlusManager.INSTANCE.getAppKey(), true);
    }
}
