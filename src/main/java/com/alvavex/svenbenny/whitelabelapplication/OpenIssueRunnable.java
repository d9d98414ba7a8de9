/*
 * Runnable that opens the given issue path through the activity's issueOpener with the ServicePlus
 * app key and false as the last argument.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import com.alvavex.svenbenny.serviceplus.ServicePlusManager;

final class OpenIssueRunnable implements Runnable {
    final SingleIssueActivity activity;
    final String path;

    OpenIssueRunnable(SingleIssueActivity act, String path) {
        activity = act;
        this.path = path;
    }

    @Override
    public final void run() {
        this.activity.issueOpener.open(path, ServicePlusManager.INSTANCE.getAppKey(), false);
    }
}
