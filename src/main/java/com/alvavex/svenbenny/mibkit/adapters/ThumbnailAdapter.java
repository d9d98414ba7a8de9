/*
 * Supplies the Gallery's thumbnail views, one per vertical in the issue, each loaded from a JPEG
 * in that vertical's thumbnails folder on disk. The file name suffix depends on the current screen
 * orientation. When the issue has an overlay vertical, its PNG thumbnail is drawn on top of the
 * page thumbnail. Recycled views are reused, and every returned view gets the same fixed size read
 * from dimension resources.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.alvavex.svenbenny.mibkit.DimenIds;
import com.alvavex.svenbenny.mibkit.LayoutIds;
import com.alvavex.svenbenny.mibkit.model.Issue;

import java.io.File;

public final class ThumbnailAdapter extends BaseAdapter {
	private Issue issue;
	private int thumbnailHeight;
	private int thumbnailWidth;

	private Gallery.LayoutParams layoutParams;

	public ThumbnailAdapter(Resources resources, Issue issue) {
		// getDimension returns pixels as a float; the int cast truncates any fraction.
		this.thumbnailHeight = (int) resources.getDimension(DimenIds.default_scrubber_preview_height);
		this.thumbnailWidth = (int) resources.getDimension(DimenIds.default_scrubber_preview_width);

		// A single LayoutParams instance is built once and assigned to every view returned by
		// getView.
		this.layoutParams = new Gallery.LayoutParams(this.thumbnailWidth, this.thumbnailHeight);

		this.issue = issue;
	}

	@Override
	public final int getCount() {
		// Positions index directly into issue.verticals, so the count must match that list.
		return this.issue.verticals.size();
	}

	@Override
	public final Object getItem(int position) {
		return null;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ImageView image = (ImageView) convertView;

		// A new view is inflated only when the Gallery has no recycled one. It is inflated without
		// a parent, so its size comes from the layout params set at the end.
		if (image == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			image = (ImageView) inflater.inflate(LayoutIds.scrubber_thumbnail, null);
		}

		Context c = image.getContext();
		Configuration config = c.getResources().getConfiguration();
		boolean isPortrait = (config.orientation == Configuration.ORIENTATION_PORTRAIT);

		String linkPath = this.issue.path;
		String verticalLink = this.issue.verticals.get(position).getLink();

		// For issue path "/data/i" and link "v1" in portrait, this builds
		// "/data/i/verticals/v1/thumbnails/v1_stwt_00.jpg".
		StringBuilder b = new StringBuilder();
		b.append(linkPath);
		b.append(File.separator);
		b.append("verticals");
		b.append(File.separator);
		b.append(verticalLink);
		b.append(File.separator);
		b.append("thumbnails");
		b.append(File.separator);
		b.append(verticalLink);
		b.append(isPortrait ? "_stwt_00.jpg" : "_stlwt_00.jpg");

		// decodeFile yields null for a missing or undecodable file, and that null is what reaches
		// the ImageView unless an overlay composite replaces it.
		Bitmap mainImg = BitmapFactory.decodeFile(b.toString());
		Bitmap targetImg = mainImg;

		if (this.issue.overlay != null) {
			// The overlay path reuses the page's folder scheme with the overlay's link and a .png
			// file.
			verticalLink = this.issue.overlay.getLink();

			b = new StringBuilder();
			b.append(linkPath);
			b.append(File.separator);
			b.append("verticals");
			b.append(File.separator);
			b.append(verticalLink);
			b.append(File.separator);
			b.append("thumbnails");
			b.append(File.separator);
			b.append(verticalLink);
			b.append(isPortrait ? "_stwt_00.png" : "_stlwt_00.png");

			Bitmap overlayImg = BitmapFactory.decodeFile(b.toString());

			// A missing thumbnail leaves the page as it is.
			if (mainImg != null && overlayImg != null) {
				// The composite takes the larger width and the larger height of the two images.
				// For example, 100x150 and 120x140 give 120x150, and both are stretched to fill
				// it.
				int width = Math.max(mainImg.getWidth(), overlayImg.getWidth());
				int height = Math.max(mainImg.getHeight(), overlayImg.getHeight());
			
				Rect targetRect = new Rect(0, 0, width, height);
			
				Bitmap overlayThumb = Bitmap.createBitmap(targetRect.right, targetRect.bottom, overlayImg.getConfig());
				Canvas canvas = new Canvas(overlayThumb);
				canvas.drawBitmap(mainImg, null, targetRect, null);
				// The overlay is drawn second so that it sits above the page thumbnail.
				canvas.drawBitmap(overlayImg, null, targetRect, null);
				targetImg = overlayThumb;
			}
		}

		image.setImageBitmap(targetImg);
		image.setLayoutParams(this.layoutParams);

		return image;
	}
}
