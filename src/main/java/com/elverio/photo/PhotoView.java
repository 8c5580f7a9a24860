/*
 * An ImageView that asks ImageLoader for its image by a location string; load, setLocalResource
 * and setResource differ only in the flags they pass to ImageLoader.load. Each skips a repeat of
 * the current location and cancels the previous request before starting a new one.
 */
package com.elverio.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Loads by a location key through ImageLoader. It owns the last bitmap it received and recycles it
 * when that bitmap is replaced or the view is detached; a detached view then shows nothing and
 * forgets its location, so the same location loads again.
 */
public class PhotoView extends ImageView implements ImageTarget {
	private String location;
	private PhotoRequest request;
	private Bitmap bitmap;

	public PhotoView(Context context) {
		super(context);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void load(String location, boolean cache, boolean blur) {
		if (this.location != null) {
			// For the same location, the current request is kept and nothing reloads.
			if(this.location.equals(location)) {
				return;
			}
			else {
				ImageLoader.cancel(request, this.location);
			}
		}
		// Stored before the request, so getLocation already returns the new key when
		// ImageLoader.load receives this view.
		this.location = location;
		if (location != null) {
			request = ImageLoader.load(this, cache, blur, false);
		}
	}

	@Override
	public String getLocation() {
		return location;
	}

	@Override
	protected void onDetachedFromWindow() {
		Drawable d = getDrawable();
		if (d != null) {
			d.setCallback(null);
		}
		if (bitmap != null) {
			setImageDrawable(null);
			location = null;
			bitmap.recycle();
			bitmap = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		Bitmap previous = this.bitmap;
		this.bitmap = bitmap;
		super.setImageBitmap(bitmap);
		// Landscape bitmaps fill the view, cropped, and others fit inside it: 800x600 is cropped,
		// while 600x800 is letterboxed.
		if (bitmap != null && bitmap.getWidth() > bitmap.getHeight()) {
			setScaleType(ScaleType.CENTER_CROP);
		} else {
			setScaleType(ScaleType.FIT_CENTER);
		}

		// Recycled only after the view has switched to the new bitmap, so the old one is not drawn
		// after recycling.
		if (previous != null) {
			previous.recycle();
		}
	}

	public void setLocalResource(String resource) {
		if (this.location != null) {
			if (this.location.equals(resource)) {
				return;
			} else {
				ImageLoader.cancel(request, this.location);
			}
		}
		this.location = resource;
		if (resource != null) {
			request = ImageLoader.load(this, false, false, false);
		}
	}

	public void setResource(int resource) {
		// The id as decimal text, so 42 becomes "42" and ids share the location comparison with
		// string keys.
		String key = String.valueOf(resource);

		if (this.location != null) {
			if (this.location.equals(key)) {
				return;
			} else {
				ImageLoader.cancel(request, this.location);
			}
		}
		this.location = key;
		if (key != null) {
			request = ImageLoader.load(this, false, false, true);
		}
	}
}
