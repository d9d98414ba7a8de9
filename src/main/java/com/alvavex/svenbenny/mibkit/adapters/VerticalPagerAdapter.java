/*
 * Presents the issue's overlay vertical as a pager with at most one page, building a
 * VerticalFragment from the issue's path, guid, overlay hotspots and target size. Live fragments
 * are tracked in a SparseArray keyed by position. instantiateItem fills it, destroyItem empties it
 * and restoreState rebuilds it from the saved bundle, so getFragment can hand out the current
 * fragment. Because getItemPosition always reports POSITION_NONE, every data set change makes the
 * pager drop and recreate its page.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment;
import com.alvavex.svenbenny.mibkit.model.Issue;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.LogUtil;

/**
 * Delivers the overlay vertical of an <code>Issue</code> as a single
 * <code>VerticalFragment</code>.
 * 
 */
public class VerticalPagerAdapter extends FragmentStatePagerAdapter {
	/**
	 * Tag used for every log line from this adapter.
	 */
	private static String TAG = VerticalPagerAdapter.class.getSimpleName();

	private FragmentManager fragmentManager;
	private Issue issue;

	private SparseArray<VerticalFragment> fragments;

	public VerticalPagerAdapter(FragmentManager fm, Issue theIssue) {
		super(fm);
		this.fragmentManager = fm;
		this.issue = theIssue;

		fragments = new SparseArray<VerticalFragment>();
	}

	@Override
	public final Fragment getItem(int position) {
		LogUtil.log(TAG, "getItem: " + position);

		// getItem is reached only while getCount is 1, which requires a non-null overlay.
		String overlayLink = this.issue.overlay.getLink();
		// The overlay folder path is joined with "/" rather than File.separator.
		String overlayPath = this.issue.path + "/verticals/" + overlayLink;

		IssueSize targetSize = new IssueSize(this.issue.width, this.issue.height);
		VerticalFragment vf = VerticalFragment.newInstance(position, 
				overlayPath, null, this.issue.issueGuid, this.issue.path,
                0.0f, this.issue.getHotspots(overlayLink), targetSize, this.issue.compactVerticals, false, this.issue.mibVersion, true);
		return vf;
	}

	@Override
	public final int getCount() {
		// Both a loaded issue and an overlay vertical are needed for the single page.
		if (this.issue != null && this.issue.overlay != null)
			return 1;
		else
			return 0;
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		// Keeps the lookup map in step with the pager's live pages.
		this.fragments.remove(position);

		LogUtil.log(TAG, "destroyItem " + position);
	}

	/**
	 * Returns null when no fragment is live at that position.
	 */
	public final VerticalFragment getFragment(int i) {
		return this.fragments.get(i);
	}

	@Override
	public final int getItemPosition(Object object) {
		// Remove all items when notified of dataSetChange
		return POSITION_NONE;
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		// The superclass either creates the fragment through getItem or returns the one it already
		// holds. initialize runs in both cases, on every instantiation.
		VerticalFragment fc = (VerticalFragment) super.instantiateItem(container, position);
		if (fc != null) {
			fc.initialize();
		}
		LogUtil.log(TAG, "instantiateItem " + position);
		this.fragments.put(position, fc);
		return fc;
	}

	@Override
	public final void restoreState(Parcelable state, ClassLoader loader) {
		super.restoreState(state, loader);

		// The superclass saves each live fragment under the key "f" plus its position. For
		// example, "f0" maps back to index 0, and other keys are skipped.
		if (state != null) {
			Bundle bundle = (Bundle) state;

			// Entries from before the restore are discarded so that only restored fragments
			// remain.
			this.fragments.clear();

			Iterable<String> keys = bundle.keySet();
			for (String key : keys) {
				if (key.startsWith("f")) {
					int index = Integer.parseInt(key.substring(1));
					VerticalFragment f = (VerticalFragment) this.fragmentManager.getFragment(bundle, key);
					if (f != null) {
						this.fragments.put(index, f);
					}
				}
			}
		}
	}

}
