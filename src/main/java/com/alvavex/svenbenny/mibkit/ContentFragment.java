/*
 * Builds the issue reader in code: onCreateView parses the issue at the argument path, then stacks
 * a pager of VerticalFragments, an optional overlay pager and a hidden thumbnail scrubber in one
 * FrameLayout. The page index is saved per issue path in prefs on each page change and read back
 * when the resume argument is set. While started, the fragment listens on the EventBus, where taps
 * and scrubber events show or hide the scrubber; picking a thumbnail moves the pager to that
 * vertical.
 */
package com.alvavex.svenbenny.mibkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;

import com.alvavex.svenbenny.mibkit.adapters.ThumbnailAdapter;
import com.alvavex.svenbenny.mibkit.adapters.VerticalPagerAdapter;
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment;
import com.alvavex.svenbenny.mibkit.model.Issue;
import com.alvavex.svenbenny.mibkit.model.IssueFeature;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.parser.IssueParser;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.LogUtil;

import de.greenrobot.event.EventBus;

import org.xml.sax.SAXException;

/**
 * The reader: the verticals of an issue side by side in a pager, the overlay vertical over them
 * and a scrubber of page thumbnails that a tap on a page shows. The last page is kept (prefs of
 * this class name, key = issue path) and opened again when resuming.
 */
public class ContentFragment extends Fragment {
    public static final String ARG_PATH = "path";
    public static final String ARG_RESUME = "resume";
    /** Also read by the app: "issue" holds the path of the issue last opened. */
    static final String PREFS = "com.alvavex.svenbenny.mibkit.ContentFragment";
    private static final String TAG = ContentFragment.class.getSimpleName();

    /**
     * Null when parsing failed; then no pager or scrubber exist.
     */
    protected Issue issue;
    private ViewPager pager;
    private Gallery scrubber;

    /**
     * Use this or arguments(); onCreateView expects both keys in the arguments.
     */
    public static ContentFragment newInstance(String issuePath, boolean resume) {
        ContentFragment fragment = new ContentFragment();
        fragment.setArguments(arguments(issuePath, resume));
        return fragment;
    }

    /** The arguments of a reader showing the issue at issuePath. */
    protected static Bundle arguments(String issuePath, boolean resume) {
        Bundle args = new Bundle();
        args.putString(ARG_PATH, issuePath);
        args.putBoolean(ARG_RESUME, resume);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String path = getArguments().getString(ARG_PATH);
        FrameLayout root = new FrameLayout(getActivity());
        // Opaque and taking touches, so the screen below does not show or react.
        root.setBackgroundColor(0xFFFFFFFF);
        root.setClickable(true);
        try {
            issue = IssueParser.parseIssue(path, getResources());
        } catch (SAXException e) {
            LogUtil.logException(TAG, "Unable to read " + path, e);
        }
        // Covers both a parse exception and a null result; the empty root is still returned, so
        // the fragment shows a blank screen instead of failing.
        if (issue == null) {
            LogUtil.error(TAG, "No issue at " + path);
            return root;
        }
        final SharedPreferences prefs = getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        pager = new ViewPager(getActivity());
        // Pages are fragments of the activity's manager, which finds their container by id.
        pager.setId(View.generateViewId());
        pager.setAdapter(new VerticalsAdapter(getFragmentManager()));
        // Without resume the pager starts at the first vertical; the saved index stays until a
        // page change overwrites it.
        if (getArguments().getBoolean(ARG_RESUME)) {
            // A path with nothing saved gives 0, the first vertical.
            pager.setCurrentItem(prefs.getInt(path, 0));
        }
        // Set after the restore, so restoring does not rewrite the saved index; every later swipe
        // or thumbnail pick saves.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // apply writes in the background, so the swipe does not wait on disk.
                prefs.edit().putInt(path, position).apply();
            }
        });
        root.addView(pager);

        if (issue.overlay != null) {
            // Touches that the overlay's own views do not take go through to the pages below.
            ViewPager overlay = new ViewPager(getActivity()) {
                @Override
                public boolean onInterceptTouchEvent(MotionEvent ev) {
                    return false;
                }

                @Override
                public boolean onTouchEvent(MotionEvent ev) {
                    return false;
                }
            };
            overlay.setId(View.generateViewId());
            overlay.setAdapter(new VerticalPagerAdapter(getFragmentManager(), issue));
            // Added after the page pager, so it draws on top of it.
            root.addView(overlay);
        }

        scrubber = new Gallery(getActivity());
        scrubber.setAdapter(new ThumbnailAdapter(getResources(), issue));
        scrubber.setBackgroundColor(0x99000000);
        // Hidden until a tap or a ScrubberEvent shows it.
        scrubber.setVisibility(View.GONE);
        scrubber.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A thumbnail's position is used as the vertical's index in the pager below.
                pager.setCurrentItem(position);
                scrubber.setVisibility(View.GONE);
            }
        });
        // Full width along the bottom, as tall as its thumbnails.
        root.addView(scrubber, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events arrive only between onStart and onStop, so a stopped reader ignores taps and
        // scrubber actions.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /** "off" hides the scrubber, any other action shows it. */
    public void onEventMainThread(ScrubberEvent event) {
        // Null when the issue failed to load.
        if (scrubber != null) {
            scrubber.setVisibility("off".equals(event.mAction) ? View.GONE : View.VISIBLE);
        }
    }

    /** A tap on a page shows the scrubber when the issue offers it. */
    public void onEventMainThread(SingleTapEvent event) {
        // scrubber is set only after the issue parsed, so issue is not null here.
        if (scrubber != null && issue.features.contains(IssueFeature.Scrubber)) {
            scrubber.setVisibility(View.VISIBLE);
        }
    }

    /** The issue's verticals, one VerticalFragment each. */
    private class VerticalsAdapter extends FragmentStatePagerAdapter {

        /**
         * The state pager adapter destroys off-screen verticals and keeps only their saved state,
         * so long issues do not hold every page in memory.
         */
        VerticalsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The vertical at position also picks its ratio by the same index and its hotspots by
            // its link; the last argument, false, marks it as not the overlay.
            VerticalListElement v = issue.verticals.get(position);
            return VerticalFragment.newInstance(position, issue.path + "/verticals/" + v.getLink(), v.name,
                    issue.issueGuid, issue.path, issue.verticalRatios.get(position), issue.getHotspots(v.getLink()),
                    new IssueSize(issue.width, issue.height), issue.compactVerticals, issue.longPressOnly,
                    issue.mibVersion, false);
        }

        @Override
        public int getCount() {
            return issue.verticals.size();
        }
    }
}
