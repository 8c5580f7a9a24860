/*
 * Clips the parent's drawing to a rounded rectangle fitted to the picture's drawn area, so the
 * rounding follows the picture rather than the whole view.
 */
package com.elverio.photo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * MainActivity's picture: a PhotoView that draws its picture with rounded corners. A circular
 * bitmap (PhotoView.setResource) shows as a circle.
 */
public class RoundedImageView extends PhotoView {
	private final Path clip = new Path();
	private final RectF shown = new RectF();
	private final float radius;

	public RoundedImageView(Context context) {
		this(context, null);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 12 dp in pixels: density 2 gives 24 px.
		radius = 12 * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable d = getDrawable();
		if (d == null) {
			super.onDraw(canvas);
			return;
		}
		// The corners are those of the picture as shown (after scaling), inside the padding.
		shown.set(d.getBounds());
		// The image matrix moves the drawable's own bounds to where it lands after scaling and
		// centring.
		getImageMatrix().mapRect(shown);
		shown.offset(getPaddingLeft(), getPaddingTop());
		// Cropping to the padded area keeps the corners visible when the picture overflows the
		// view.
		shown.intersect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
				getHeight() - getPaddingBottom());
		clip.reset();
		clip.addRoundRect(shown, radius, radius, Path.Direction.CW);
		// save and restore keep the clip from reaching later drawing on the same canvas.
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
