package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.alvavex.svenbenny.mibkit.adapters.BlockPagerAdapter;

import java.util.ArrayList;

/**
 * A slideshow of blocks filling its block: a ViewPager whose pages are BlockFragments, added to
 * the host fragment manager (set before createView).
 */
public class HostedItem extends BlockItem {
    public final ArrayList<Block> blocks = new ArrayList<Block>();
    public boolean looping;
    private transient FragmentManager host;

    public void setHost(FragmentManager host) {
        this.host = host;
    }

    @Override
    public View createView(Context context) {
        final ViewPager pager = new ViewPager(context);
        // The fragment manager finds the pages' container by this id, so it must be unique.
        pager.setId(View.generateViewId());
        final BlockPagerAdapter adapter = new BlockPagerAdapter(host);
        adapter.setBlocks(blocks);
        // A swipe adds the page two ahead and drops the one behind in one transaction; they must
        // be different fragments, so the loop needs at least 4 pages.
        adapter.setMinimumCount(4);
        adapter.setLooping(looping);
        // Set once attached: the page this pager lies in may still be being added by the same
        // fragment manager, which cannot add the slides from within that.
        pager.post(new Runnable() {
            @Override
            public void run() {
                pager.setAdapter(adapter);
            }
        });
        return pager;
    }

    @Override
    void scale(float factor) {
        super.scale(factor);
        for (Block block : blocks) {
            block.scale(factor);
        }
    }
}
