/*
 * Builds the views for one Block inside a page's FrameLayout and returns them. createBlockViews
 * takes one of four paths: an empty block gives a background view or a spacer; a MODAL popup gives
 * nothing; a panning or zoom block gives one ZoomableImageView; and any other block gives an
 * optional background view plus one view per item. An inline popup wraps whichever path follows in
 * an InlinePopupView, and from then on children go into that view instead of the parent. Every
 * path records the block's top margin with setTopMargin, and a non-negative childIndex advances
 * after each insert so the views keep their order.
 */
package com.alvavex.svenbenny.mibkit.render;

import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;

import de.greenrobot.event.EventBus;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.BlockItem;
import com.alvavex.svenbenny.mibkit.model.DisplayMode;
import com.alvavex.svenbenny.mibkit.model.FullFrameItem;
import com.alvavex.svenbenny.mibkit.model.HostedItem;
import com.alvavex.svenbenny.mibkit.model.ImageItem;
import com.alvavex.svenbenny.mibkit.model.MediaItem;
import com.alvavex.svenbenny.mibkit.model.OverlayItem;
import com.alvavex.svenbenny.mibkit.model.PopupType;
import com.alvavex.svenbenny.mibkit.utils.LogUtil;
import com.alvavex.svenbenny.mibkit.utils.ViewIdUtils;
import com.alvavex.svenbenny.mibkit.views.InlinePopupView;
import com.alvavex.svenbenny.mibkit.views.ZoomableImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helper that turns one Block into child views of a parent ViewGroup and returns the views
 * it created.
 */
public class BlockRenderer {
	/**
	 * Log tag for the panning/zoom error below.
	 */
	private static String TAG = BlockRenderer.class.getSimpleName();

	/**
	 * An index of -1 makes every addView call append to the end of the parent.
	 */
	public static List<View> createBlockViews(Fragment fragment, ViewGroup parentView, Block block, FrameLayout.LayoutParams params, float initialScale, DisplayImageOptions options) {
		// Use this overload when the block's views go after everything already in the parent.
		return createBlockViews(fragment, parentView, block, params, initialScale, options, -1);
	}

	/**
	 * childIndex is the position in parentView for the first view; -1 means append. With an
	 * inline popup the result holds only the popup view. A MODAL popup adds nothing and returns an
	 * empty list.
	 */
	public static List<View> createBlockViews(Fragment fragment, ViewGroup parentView, Block block, FrameLayout.LayoutParams params, float initialScale,
			DisplayImageOptions options, int childIndex) {
		// floatingItems and mediaItems collect overlay and inline media views so they can be
		// raised above the others once all items are in.
		ArrayList<BlockItem> items = block.getItems();
		ArrayList<View> floatingItems = new ArrayList<View>();
		ArrayList<View> mediaItems = new ArrayList<View>();
		ArrayList<View> resultList = new ArrayList<View>();

		// With no items the block still takes space: a coloured view if the background has any
		// alpha, otherwise an empty Space of the block's height.
		if (items.isEmpty()) {
			// draw only background
			if (Color.alpha(block.getBackgroundColor()) != 0) {
				// The fragment must be attached, since its activity is the context for every view
				// created here.
				View blockImageView = new View(fragment.getActivity());
				blockImageView.setBackgroundColor(block.getBackgroundColor());
				parentView.addView(blockImageView,childIndex, params);
				// The top margin is recorded on every path that adds a view, so the block always
				// knows where it sits.
				block.setTopMargin(params.topMargin);
				resultList.add(blockImageView);
			} else {
				// no background: reserve the block's height with an empty space
				Space view = new Space(fragment.getActivity());
				// An empty Space with WRAP_CONTENT width has no width, so only the block's height
				// is reserved.
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, block.getHeight());
				// Only the top margin is taken from params; the left offset is dropped because the
				// spacer draws nothing.
				layoutParams.setMargins(0, params.topMargin, 0, 0);
				parentView.addView(view, childIndex, layoutParams);
				block.setTopMargin(layoutParams.topMargin);
				resultList.add(view);
			}
			return resultList;
		}
		InlinePopupView popupView = null;
		// if block has popup, create popupview and add it to the parentview
		if (block.getPopup() != null) {
			// Modal popups get no views in this layout.
			if (block.getPopup().type == PopupType.MODAL) {
				// Nothing is added to the parent, so childIndex callers get no views to track for
				// this block.
				return resultList;
			}
			popupView = new InlinePopupView(fragment.getActivity());
			// A hidden popup is laid out as GONE and takes no space until something makes it
			// visible.
			if (block.getPopup() != null && !block.getPopup().visible) {
				popupView.setVisibility(View.GONE);
			}

			// PopupView has id of block
			if (!TextUtils.isEmpty(block.getId())) {
				// The popup carries the block's id; the children below set no id when a popup
				// exists, so the id is not repeated.
				popupView.setId(ViewIdUtils.toViewId(block.getId()));
			}
			// The popup takes the block's position and size. Its children go inside it, appended,
			// with margins relative to the popup.
			block.setTopMargin(params.topMargin);
			parentView.addView(popupView, childIndex, params);
			resultList.add(popupView);
			// from here on the children are appended to the popup view
			childIndex = -1;
			// parentView now points at the popup, so every addView below targets it.
			parentView = popupView;
			// The fresh params keep width, height and gravity but no margins; a block at topMargin
			// 300 puts the popup at 300 and its children at 0 inside it.
			params = new FrameLayout.LayoutParams(params.width, params.height, params.gravity);
		}

		// Panning or zoom blocks show only the first ImageItem and skip all other items.
		if (block.isPanning() || block.getZoom() > 1) {
			// panning/zoomimage
			ZoomableImageView image = new ZoomableImageView(fragment.getActivity());
			if (!TextUtils.isEmpty(block.getId())) {
				image.setId(ViewIdUtils.toViewId(block.getId()));
			}
			// The layout params are set on the view now, so the addView call below can omit them.
			image.setLayoutParams(params);

			Uri uri = null;
			// Only the first ImageItem's URI is used; any later images and other item kinds are
			// ignored on this path.
			for (BlockItem item : items) {
				if (ImageItem.class.isInstance(item)) {
					uri = item.getUri();
					break;
				}
			}

			// Any popup added above stays in the parent, with no image inside it.
			if (uri == null) {
				// Any popup already added stays in the parent, empty.
				LogUtil.e(TAG, "uri is null, Panning/Zoom blocks must contain a image");
				return resultList;
			}
			// Loading uses the caller's display options; the view shows the image once the loader
			// has it.
			ImageLoader.getInstance().displayImage(uri.toString(), image, options);
			image.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Returning true consumes the long press, so a click event is not also
					// delivered for it.
					EventBus.getDefault().post(new LongPressEvent());
					return true;
				}
			});
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps are reported as events on the default EventBus rather than handled
					// here.
					EventBus.getDefault().post(new SingleTapEvent());
				}
			});
			// zoom + pan
			boolean zoom = block.getZoom() > 1;
			// Fit factor is the smaller of the two image/frame ratios. Image 2000x1000 in a
			// 1000x800 frame gives 2.0 and 1.25, so 1.25.
			float zoomScaleFactorX = (float) block.getImageWidth() / (float) block.getFrameWidth();
			float zoomScaleFactorY = (float) block.getImageHeight() / (float) block.getFrameHeight();
			// The "not less than" test takes the Y factor when the two are equal.
			if (!(zoomScaleFactorX < zoomScaleFactorY)) {
				zoomScaleFactorX = zoomScaleFactorY;
			}

			// sets zoom scale factor, if zoomscaleFactor>1 then its a
			// pan+zoom element, else just pan
			if (zoom) {
				// Max zoom is the smaller of the zoomed image size over the view size per axis.
				// Zoom 2, image 2000x1000, view 1000x800 gives 4.0 and 2.5, so 2.5.
				float maxZoomFromWidth =block.getImageWidth() * block.getZoom() / (float) params.width;
				float maxZoomFromHeight = block.getImageHeight() * block.getZoom() / (float) params.height;
				if (!(maxZoomFromWidth < maxZoomFromHeight)) {
					maxZoomFromWidth = maxZoomFromHeight;
				}
				image.setMaxZoom(maxZoomFromWidth);
			} else {
				// Pan-only blocks are held at a fixed scale: max and min zoom are both 1.
				image.setMaxZoom(1);
			}
			image.setMinZoom(1);

			// pan
			float rightShift = block.getPanX() / (float) block.getImageWidth() * (float) params.width;
			// Both shifts map image pixels to view pixels: pan-x 500 on a 2000-wide image in a
			// 1000-wide view gives a right shift of 250; belowShift does the same vertically.
			float belowShift = block.getPanY() / (float) block.getImageHeight() * (float) params.height;

			// CENTER_CROP fills the view before the zoom and shift are applied.
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Zoom blocks open at the fit factor; pan-only blocks open at the caller's
			// initialScale.
			image.setZoom(zoom ? zoomScaleFactorX : initialScale, rightShift, belowShift);

			// A transparent background is left unset so the parent shows through around the image.
			if (Color.alpha(block.getBackgroundColor()) != 0) {
				image.setBackgroundColor(block.getBackgroundColor());
			}
			// No params argument here, because the layout params were already set on the view.
			parentView.addView(image, childIndex);
			// The image is the only view this path adds apart from any popup, which comes first in
			// the list.
			resultList.add(image);
			return resultList;
		}

		// The background view sits below the items, so the index moves past it before the items
		// are inserted.
		if (Color.alpha(block.getBackgroundColor()) != 0) {
			View blockImageView = new View(fragment.getActivity());
			blockImageView.setBackgroundColor(block.getBackgroundColor());
			parentView.addView(blockImageView, childIndex, params);
			resultList.add(blockImageView);
			block.setTopMargin(params.topMargin);
			// With append mode, -1 is kept so every later add still goes to the end.
			if (childIndex >= 0) {
				childIndex++;
			}
		}
		
		for (BlockItem item: items) {
			// Keeps the index within the child count so that addView gets a valid position. -1
			// stays -1.
			childIndex = Math.min(childIndex, parentView.getChildCount());
			View view;
			if (ImageItem.class.isInstance(item)) {
				// createImageView is used instead of createView so the result is typed as
				// ImageView for setScaleType.
				ImageView image = ((ImageItem) item).createImageView(fragment.getActivity());
				// Each child gets its own copy of params. Inside a popup its offset is cleared,
				// because the popup already has that position.
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
				if (popupView != null) {
					layoutParams.leftMargin = 0;
					layoutParams.topMargin = 0;
				} else {
					if (!TextUtils.isEmpty(block.getId())) {
						// Outside a popup each image takes the block's id directly.
						image.setId(ViewIdUtils.toViewId(block.getId()));
					}
				}
				// A non-negative index inserts in place; -1 uses the plain addView that appends.
				if (childIndex >= 0) {
					parentView.addView(image, childIndex, layoutParams);
					resultList.add(image);
				} else {
					parentView.addView(image, layoutParams);
					resultList.add(image);
				}
				// Each added view overwrites the block's top margin, so the last view wins.
				block.setTopMargin(layoutParams.topMargin);
				// FIT_XY stretches the image to the block's full size, ignoring its aspect.
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				ImageLoader.getInstance().displayImage(item.getUri().toString(), image, options);
			} else if (MediaItem.class.isInstance(item)) {
				MediaItem element = (MediaItem) item;
				// this needs to be displayed inline
				if (element.getDisplayMode() == DisplayMode.INLINE) {
					// add media element with its own size and offset
					view = element.createView(fragment.getActivity());
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
					// Inline media use their own size, not the block's.
					layoutParams.height = element.getHeight();
					layoutParams.width = element.getWidth();
					// Item offsets are relative to the popup, or added to the block's own offset
					// when there is no popup.
					if (popupView != null) {
						layoutParams.leftMargin = element.getLeft();
						layoutParams.topMargin = element.getTop();
					} else {
						// Without a popup, offsets add to the block's: block topMargin 300 plus
						// item top 40 gives 340.
						layoutParams.leftMargin += element.getLeft();
						layoutParams.topMargin += element.getTop();
					}
					// createView may return a view that already has a parent, and addView throws
					// if the child is still attached elsewhere.
					if (view.getParent() != null) {
						((ViewGroup) view.getParent()).removeView(view);
					}
					if (childIndex >= 0) {
						parentView.addView(view, childIndex, layoutParams);
						resultList.add(view);
					} else {
						parentView.addView(view, layoutParams);
						resultList.add(view);
					}

					// Inside a popup this records the item's offset within the popup, not the
					// block's position on the page.
					block.setTopMargin(layoutParams.topMargin);
					// Collected so the media view can be raised last, above overlays.
					mediaItems.add(view);
				} else {
					// FULLSCREEN media add no view here, and continue also skips the childIndex
					// step because nothing was inserted.
					continue;
				}
			} else if (OverlayItem.class.isInstance(item)) {
				// mediaelement, overlay
				OverlayItem element = (OverlayItem) item;
				view = element.createView(fragment.getActivity());
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
				// Overlays, like inline media, use their own size and offset.
				layoutParams.height = element.getHeight();
				layoutParams.width = element.getWidth();
				if (popupView != null) {
					layoutParams.leftMargin = element.getLeft();
					layoutParams.topMargin = element.getTop();
				} else {
					layoutParams.leftMargin += element.getLeft();
					layoutParams.topMargin += element.getTop();
					if (!TextUtils.isEmpty(block.getId())) {
						// The overlay takes the block's id only outside a popup.
						view.setId(ViewIdUtils.toViewId(block.getId()));
					}
				}

				if (childIndex >= 0) {
					parentView.addView(view, childIndex, layoutParams);
					resultList.add(view);
				} else {
					parentView.addView(view, layoutParams);
					resultList.add(view);
				}
				block.setTopMargin(layoutParams.topMargin);
				// Collected so the overlay is raised above images and text after the loop.
				floatingItems.add(view);
			} else if (HostedItem.class.isInstance(item)) {
				HostedItem element = (HostedItem) item;
				// The host must be set before createView.
				element.setHost(fragment.getFragmentManager());
				// The hosted item's view fills the whole block, using the block's params as they
				// stand.
				view = element.createView(fragment.getActivity());
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
				if (popupView != null) {
					layoutParams.leftMargin = 0;
					layoutParams.topMargin = 0;
				} else {
					if (!TextUtils.isEmpty(block.getId())) {
						view.setId(ViewIdUtils.toViewId(block.getId()));
					}
				}
				if (childIndex >= 0) {
					parentView.addView(view, childIndex, layoutParams);
					resultList.add(view);
				} else {
					parentView.addView(view, layoutParams);
					resultList.add(view);
				}
				block.setTopMargin(layoutParams.topMargin);
			} else if (FullFrameItem.class.isInstance(item)) {
				BlockItem element = (BlockItem) item;
				view = element.createView(fragment.getActivity());
				// A full-frame item takes the block's full size and offset, or the popup's origin
				// inside one.
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
				if (popupView != null) {
					layoutParams.leftMargin = 0;
					layoutParams.topMargin = 0;
				} else {
					if (!TextUtils.isEmpty(block.getId())) {
						view.setId(ViewIdUtils.toViewId(block.getId()));
					}
				}
				if (childIndex >= 0) {
					parentView.addView(view, childIndex, layoutParams);
					resultList.add(view);
				} else {
					parentView.addView(view, layoutParams);
					resultList.add(view);
				}
				block.setTopMargin(layoutParams.topMargin);
			} else {
				// any other item type, sized to its content
				BlockItem element = (BlockItem) item;
				view = element.createView(fragment.getActivity());
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
				// Text and any other item keep the block's margins but size to their content.
				layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
				layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
				// Recorded before the add; inside a popup the fresh params have no margins, so
				// this is 0.
				block.setTopMargin(layoutParams.topMargin);
				if (popupView == null) {
					if (!TextUtils.isEmpty(block.getId())) {
						view.setId(ViewIdUtils.toViewId(block.getId()));
					}
				}
				
				if (childIndex >= 0) {
					parentView.addView(view, childIndex, layoutParams);
					resultList.add(view);
				} else {
					parentView.addView(view, layoutParams);
					resultList.add(view);
				}
			}
			// Keeps later items right after this one, in item order.
			if (childIndex >= 0) {
				// the next item goes right after the one just added
				childIndex++;
			} 
		}
		// These run after all items are added. Overlays are raised first and inline media last, so
		// the media ends up on top. This reorders the inserted children.
		for (View view : floatingItems) {
			// bringToFront moves a view to the end of its parent's child list, which a FrameLayout
			// draws last.
			view.bringToFront();
		}
		for (View view : mediaItems) {
			view.bringToFront();
		}
		// Here parentView is the popup, and it holds every child view.
		if (popupView != null) {
			// The caller gets the popup alone, which holds every child; the background and item
			// views are not returned separately.
			resultList = new ArrayList<View>();
			resultList.add(parentView);
		}
		return resultList;
	}
}
