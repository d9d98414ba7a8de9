/*
 * Renders one serialized Block as a full-page view through BlockRenderer, for use as a slide
 * created by newInstance.
 */
package com.alvavex.svenbenny.mibkit.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.render.BlockRenderer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * One page of a slideshow (BlockPagerAdapter): a block's views filling the page.
 */
public class BlockFragment extends Fragment {
    private static final String ARG_BLOCK = "block";

    private FrameLayout rootView;

    public static BlockFragment newInstance(Block block) {
        BlockFragment fragment = new BlockFragment();
        Bundle args = new Bundle();
        // The block travels in the arguments, so a fragment recreated by the manager can render it
        // again; Block and its items must stay Serializable.
        args.putSerializable(ARG_BLOCK, block);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = new FrameLayout(getActivity());
        Block block = (Block) getArguments().getSerializable(ARG_BLOCK);
        // The block takes the whole page, unlike a vertical's blocks, which get their own position
        // and size.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        BlockRenderer.createBlockViews(this, rootView, block, params, 1f, DisplayImageOptions.createSimple());
        return rootView;
    }

    /**
     * The view holding the block's views; null before the view is created.
     */
    public View getRootView() {
        return rootView;
    }
}
