package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.os.Bundle;

import com.alvavex.svenbenny.mibkit.ContentFragment;

/**
 * The help: the start content shown in the reader.
 */
public class HelpFragment extends ContentFragment {

    /** A help screen showing the issue at path (the start content), from its beginning. */
    public static HelpFragment newInstance(String path) {
        HelpFragment fragment = new HelpFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        args.putBoolean(ARG_RESUME, false);
        fragment.setArguments(args);
        return fragment;
    }
}
