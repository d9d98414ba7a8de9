package com.alvavex.svenbenny.applib.fragments;

import com.appboy.ui.AppboyFeedbackFragment;

/**
 * The feedback screen: Appboy's feedback form.
 */
public class FeedbackFragment extends AppboyFeedbackFragment {
}
