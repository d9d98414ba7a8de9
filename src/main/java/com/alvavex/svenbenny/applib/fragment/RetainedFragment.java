/*
 * Keeps an object across configuration changes by parking it in a retained, view-less fragment
 * that is found again by its tag; callers obtain the fragment, then get or set the object.
 */
package com.alvavex.svenbenny.applib.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * A fragment without a view that keeps one object while its activity is recreated.
 */
public class RetainedFragment extends Fragment {
    /**
     * Survives recreation because the fragment instance itself is retained.
     */
    private Object object;

    /** Finds the fragment with the tag, or adds a new one under it. */
    public static RetainedFragment obtain(FragmentManager manager, String tag) {
        // The cast assumes the tag names only RetainedFragment instances.
        RetainedFragment fragment = (RetainedFragment) manager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new RetainedFragment();
            fragment.setRetainInstance(true);
            manager.beginTransaction().add(fragment, tag).commit();
            // So that a second call finds it.
            manager.executePendingTransactions();
        }
        return fragment;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
