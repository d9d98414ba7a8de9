/*
 * Builds a reader fragment for the start content by handing its path, with the flag false, to the
 * base class's arguments.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import com.alvavex.svenbenny.mibkit.ContentFragment;

/**
 * The help: the start content shown in the reader.
 */
public class HelpFragment extends ContentFragment {

    /** A help screen showing the issue at path (the start content), from its beginning. */
    public static HelpFragment newInstance(String path) {
        HelpFragment fragment = new HelpFragment();
        fragment.setArguments(arguments(path, false));
        return fragment;
    }
}
