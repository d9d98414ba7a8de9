/*
 * Turns a nested list of blocks into a paged slideshow: createView builds a ViewPager with a
 * BlockPagerAdapter on the host fragment manager, sets the adapter once the pager is attached, and
 * removes its slide fragments from the host when the pager leaves the window. setHost must be
 * called first, and again after deserialization, since the host is not serialized.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.alvavex.svenbenny.mibkit.adapters.BlockPagerAdapter;

import java.util.ArrayList;

/**
 * A slideshow of blocks filling its block: a ViewPager whose pages are BlockFragments, added to
 * the host fragment manager (set before createView). Like a child fragment manager's, the slides
 * leave the host with the page that holds them, so a page made again makes its slides anew.
 */
public class HostedItem extends BlockItem {
    /** The fewest pages of a loop: shorter ones are padded with repeats of the blocks. */
    private static final int MINIMUM_PAGES = 4;
    public final ArrayList<Block> blocks = new ArrayList<Block>();
    public boolean looping;
    /**
     * transient, so it is not serialized with the item, and a deserialized copy has no host until
     * setHost.
     */
    private transient FragmentManager host;

    public void setHost(FragmentManager host) {
        this.host = host;
    }

    @Override
    public View createView(Context context) {
        final ViewPager pager = new ViewPager(context);
        // The fragment manager finds the pages' container by this id, so it must be unique.
        pager.setId(View.generateViewId());
        // host must be non-null here; the adapter adds its slides to it.
        final BlockPagerAdapter adapter = new BlockPagerAdapter(host);
        adapter.setBlocks(blocks);
        // A swipe adds the page two ahead and drops the one behind in one transaction; they must
        // be different fragments, so the loop needs at least 4 pages.
        adapter.setMinimumCount(MINIMUM_PAGES);
        adapter.setLooping(looping);
        // Set once attached: the page this pager lies in may still be being added by the same
        // fragment manager, which cannot add the slides from within that.
        pager.post(new Runnable() {
            @Override
            public void run() {
                pager.setAdapter(adapter);
            }
        });
        pager.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // A destroyed activity takes its fragments along.
                if (((Activity) v.getContext()).isDestroyed()) {
                    return;
                }
                // The slides go by the names the pager adapter gave them; the padding of a loop
                // adds at most MINIMUM_PAGES pages.
                FragmentTransaction transaction = host.beginTransaction();
                // For 2 blocks this tries positions 0 to 5; tags with no fragment are skipped.
                for (int i = 0; i < blocks.size() + MINIMUM_PAGES; i++) {
                    // The tag joins the pager's generated id and the position, so each pager's
                    // slides stay apart.
                    Fragment slide = host.findFragmentByTag("android:switcher:" + pager.getId() + ":" + i);
                    if (slide != null) {
                        transaction.remove(slide);
                    }
                }
                // One commit for all removals, so they go in a single transaction.
                transaction.commit();
            }
        });
        return pager;
    }

    @Override
    void scale(float factor) {
        // Nested blocks are scaled too, so the slides match the page they sit in.
        super.scale(factor);
        for (Block block : blocks) {
            block.scale(factor);
        }
    }
}
