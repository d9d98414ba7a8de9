package com.alvavex.svenbenny.mibkit.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.alvavex.svenbenny.mibkit.fragments.BlockFragment;
import com.alvavex.svenbenny.mibkit.model.Block;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This adapter holds a list of <code>Block</code>'s and delivers them to the
 * ViewPager, optionally looping over them.
 * 
 */
public class BlockPagerAdapter extends FragmentPagerAdapter {

	private ArrayList<Block> blocks = null;
	/**
	 * When looping over any blocks, getCount reports Integer.MAX_VALUE and positions are folded
	 * onto the blocks by modulo.
	 */
	private boolean looping = false;
	/**
	 * Number of blocks as set, before any padding; getRealCount reports this value.
	 */
	private int blockCount = 0;
	private int minimumCount = 0;

	public BlockPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * @param blocks
	 *            the blocks to set
	 */
	public final void setBlocks(Collection<Block> blocks) {
		this.blocks = new ArrayList<Block>(blocks);
		this.blockCount = this.blocks.size();
		this.notifyDataSetChanged();
	}

	/**
	 * @param looping
	 *            the looping to set
	 */
	public final void setLooping(boolean looping) {
		this.looping = looping;
		this.notifyDataSetChanged();
	}

	public final void setMinimumCount(int count) {
		this.minimumCount = count;
		this.notifyDataSetChanged();
	}

	@Override
	public final Fragment getItem(int position) {
		// Receives the folded position from instantiateItem, so it always lies within blocks.
		return BlockFragment.newInstance(this.blocks.get(position));
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		// Create the adapter position by modulo the count of blocks available
		int realPosition = position % this.blocks.size();

		return super.instantiateItem(container, realPosition);
	}

	/**
	 * Removes the fragment's root view from the container before the item is
	 * destroyed.
	 */
	@Override
	public final void destroyItem(ViewGroup container, int position, Object object)
	{
		// The root view is taken out of the container before the base class detaches the fragment.
		BlockFragment bf = (BlockFragment) object;
		if (container != null) {
			container.removeView(bf.getRootView());
		}
		super.destroyItem(container, position, object);
	}

	@Override
	public final int getCount() {
		int count = 0;
		if (this.looping) {
			if (this.blocks != null && !this.blocks.isEmpty()) {
				count = Integer.MAX_VALUE;
			}
		} else {
			if (this.blocks != null) {
				count = this.blocks.size();
			}
		}
		return count;
	}

	public final int getRealCount() {
		int count = (this.blocks == null) ? 0 : this.blockCount;

		return count;
	}

	@Override
	public final void notifyDataSetChanged() {
		if (this.looping && this.blocks != null) {
			// Pads a short looping list with repeated blocks. With 2 blocks and a minimum of 5 the
			// multiplier is 2, so 4 entries are appended: A,B becomes A,B,A,B,A,B. Reads may reach
			// entries appended earlier in the same loop.
			if (this.blocks.size() < this.minimumCount && blockCount > 0) {
				int multiplier = (this.minimumCount / blockCount);

				int iterations = blockCount * multiplier;
				for (int i = 0; i < iterations; i++) {
					this.blocks.add(this.blocks.get(i));
				}
			}
		}

		super.notifyDataSetChanged();
	}
}
