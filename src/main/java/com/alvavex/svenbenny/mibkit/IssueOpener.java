/*
 * Switches the activity's container to a new reader: it records the path, clears the back stack,
 * adds a fresh ContentFragment and announces the change on the EventBus.
 */
package com.alvavex.svenbenny.mibkit;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;

import de.greenrobot.event.EventBus;

/**
 * Opens an issue folder in the reader (a ContentFragment) in the activity's container.
 */
public class IssueOpener {
    private final FragmentActivity activity;
    private final int containerId;

    public IssueOpener(FragmentActivity activity, int containerId) {
        this.activity = activity;
        this.containerId = containerId;
    }

    /**
     * Keeps the path as the issue last opened, adds the reader with tag and back stack name
     * "content" and posts LoadNewMIBEvent. With resume the reader opens at the last page read.
     * The old reader is the bottom back stack entry: it and the screens above it go first, so the
     * new reader takes its place under the screens.
     */
    public void open(String issuePath, String appKey, boolean resume) {
        activity.getSharedPreferences(ContentFragment.PREFS, Context.MODE_PRIVATE).edit()
                .putString("issue", issuePath).apply();
        FragmentManager manager = activity.getSupportFragmentManager();
        // Pops every entry; this pop is queued before the add below, so it runs first.
        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(containerId, ContentFragment.newInstance(issuePath, resume), "content");
        // Being on the back stack, this reader is removed again by the next open's pop.
        transaction.addToBackStack("content");
        // commit only schedules the transaction, so the event below is posted before the reader's
        // view exists.
        transaction.commit();

        LoadNewMIBEvent event = new LoadNewMIBEvent();
        event.mMIBPath = issuePath;
        EventBus.getDefault().post(event);
    }
}
