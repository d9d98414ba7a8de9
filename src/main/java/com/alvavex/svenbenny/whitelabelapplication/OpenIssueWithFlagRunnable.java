/*
 * Like OpenIssueRunnable, but passes true as the last argument to issueOpener.open when opening
 * the issue path with the ServicePlus app key.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import com.alvavex.svenbenny.serviceplus.ServicePlusManager;

final class OpenIssueWithFlagRunnable implements Runnable {
    final SingleIssueActivity activity;
    final String path;

    OpenIssueWithFlagRunnable(SingleIssueActivity act, String path) {
        activity = act;
        this.path = path;
    }

    @Override
    public final void run() {
        this.activity.issueOpener.open(path, ServicePlusManager.INSTANCE.getAppKey(), true);
    }
}
