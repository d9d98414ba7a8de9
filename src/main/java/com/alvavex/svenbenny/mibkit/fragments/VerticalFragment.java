/*
 * Builds one page of the reader from its vertical.xml: onCreateView makes a FrameLayout and calls
 * initialize, which parses the file, scales each block to the screen width, renders it through
 * BlockRenderer and lays clickable hotspot views on top. Non-overlay pages sit in a ScrollView and
 * post a SingleTapEvent on click; hotspot clicks go through follow, which toggles a block's view
 * or posts an InternalLinkEvent.
 */
package com.alvavex.svenbenny.mibkit.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.parser.VerticalInfo;
import com.alvavex.svenbenny.mibkit.parser.VerticalParser;
import com.alvavex.svenbenny.mibkit.render.BlockRenderer;
import com.alvavex.svenbenny.mibkit.utils.Hotspot;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.LogUtil;
import com.alvavex.svenbenny.mibkit.utils.ViewIdUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import de.greenrobot.event.EventBus;

import org.xml.sax.SAXException;

import java.io.File;
import java.util.ArrayList;

/**
 * One vertical (a page that scrolls down) of an issue: its blocks, scaled from the issue's design
 * width to the screen width, and its hotspots. An overlay vertical neither scrolls nor takes taps.
 */
public class VerticalFragment extends Fragment {
    private static final String TAG = VerticalFragment.class.getSimpleName();

    /**
     * Holds the rendered blocks and hotspots; null until onCreateView.
     */
    private FrameLayout frame;

    /**
     * Of the arguments the page uses the vertical's folder, its aspect (0 = as vertical.xml
     * says), hotspots, the issue's design size and whether it is the overlay.
     */
    public static VerticalFragment newInstance(int position, String verticalPath, String name, String issueGuid,
            String issuePath, float aspect, ArrayList<Hotspot> hotspots, IssueSize size, boolean compactVerticals,
            boolean longPressOnly, String mibVersion, boolean isOverlay) {
        VerticalFragment fragment = new VerticalFragment();
        Bundle args = new Bundle();
        args.putString("path", verticalPath);
        args.putFloat("aspect", aspect);
        args.putSerializable("hotspots", hotspots);
        args.putSerializable("size", size);
        args.putBoolean("overlay", isOverlay);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        frame = new FrameLayout(getActivity());
        // Built before the overlay check, so the overlay gets the same blocks and hotspots.
        initialize();
        if (getArguments().getBoolean("overlay")) {
            return frame;
        }
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new SingleTapEvent());
            }
        });
        // The frame's minimum height can exceed the screen, so the ScrollView lets the reader
        // scroll down it.
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(frame);
        return scroll;
    }

    /**
     * Parses the vertical and builds its views. Before the view exists this does nothing: the
     * view is built when it is created.
     */
    @SuppressWarnings("unchecked")
    public void initialize() {
        if (frame == null) {
            return;
        }
        // Clears earlier views so a repeated call rebuilds instead of stacking a second copy.
        frame.removeAllViews();
        Bundle args = getArguments();
        String path = args.getString("path") + File.separator + "vertical.xml";
        VerticalInfo info;
        try {
            info = VerticalParser.parseVertical(path, getResources().getConfiguration().orientation);
        } catch (SAXException e) {
            LogUtil.logException(TAG, "Unable to read " + path, e);
            // A parse error leaves the frame empty.
            return;
        }
        IssueSize size = (IssueSize) args.getSerializable("size");
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // A design width of 768 on a 1536-pixel screen gives scale 2; a width of 0 keeps 1 so
        // nothing divides by zero.
        float scale = size.width > 0 ? (float) screenWidth / size.width : 1;
        // An aspect of 0 or less in the arguments falls back to the parsed one.
        float aspect = args.getFloat("aspect") > 0 ? args.getFloat("aspect") : info.aspect;
        // Example: aspect 1.5 on a 1080-pixel screen gives a minimum height of 1620, so the page
        // scrolls.
        frame.setMinimumHeight(Math.round(screenWidth * aspect));

        DisplayImageOptions options = DisplayImageOptions.createSimple();
        for (Block block : info.blocks) {
            // The blocks come fresh from this call's parse, so scaling them here never compounds
            // across calls.
            block.scale(scale);
            // Factor 1 in layout because the block's numbers are already in screen pixels.
            BlockRenderer.createBlockViews(this, frame, block, layout(block.left, block.top, block.width, block.height, 1),
                    1f, options);
        }
        // Hotspots lie over the blocks.
        for (final Hotspot h : (ArrayList<Hotspot>) args.getSerializable("hotspots")) {
            View spot = new View(getActivity());
            spot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    follow(h.link);
                }
            });
            // Hotspots stay in design pixels in the arguments, so layout scales them: left 100 at
            // scale 2 becomes a 200-pixel margin.
            frame.addView(spot, layout(h.left, h.top, h.width, h.height, scale));
        }
    }

    /**
     * "#id" shows or hides the view of the block with that id (e.g. an inline popup); any other
     * link is posted as an InternalLinkEvent.
     */
    private void follow(String link) {
        if (link.startsWith("#")) {
            // The id after "#" is turned into a view id by ViewIdUtils and looked up among the
            // frame's views; an unknown id changes nothing.
            View target = frame.findViewById(ViewIdUtils.toViewId(link.substring(1)));
            if (target != null) {
                // Visible views are hidden; hidden or gone ones are shown.
                target.setVisibility(target.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        } else {
            InternalLinkEvent event = new InternalLinkEvent();
            event.mDestination = link;
            EventBus.getDefault().post(event);
        }
    }

    private static FrameLayout.LayoutParams layout(int left, int top, int width, int height, float scale) {
        // Each value is rounded separately, so left 5 and width 5 at scale 1.5 give a margin of 8
        // and a width of 8.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(width * scale), Math.round(height * scale));
        params.leftMargin = Math.round(left * scale);
        params.topMargin = Math.round(top * scale);
        return params;
    }
}
