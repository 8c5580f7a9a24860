/*
 * Draws a vertical volume meter: an outlined track in the upper part of the view, a filled bar
 * whose top moves with value, and a volume or mute icon in the square at the bottom. onMeasure
 * sets width, height and the track rectangle that onDraw uses. setValue accepts only values from 0
 * to max, and max starts at 0, so setMax must be called first.
 */
package com.elverio.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class VolumeBar extends View {
	private int value;

	private int max;

	private final Rect backgroundRect = new Rect();
	private final Rect fillRect = new Rect();

	private final Paint backgroundPaint;
	private final Paint fillPaint;
	private final Paint strokePaint;
	private final Paint bitmapPaint;
	
	private Bitmap volumeIcon;
	private Bitmap muteIcon;

	private int width;
	private int height;

	public VolumeBar(Context context) {
		this(context, null);
	}

	public VolumeBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VolumeBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		backgroundPaint = new Paint();
		backgroundPaint.setColor(Color.WHITE);
		backgroundPaint.setStyle(Paint.Style.STROKE);
		backgroundPaint.setStrokeWidth(2);

		fillPaint = new Paint();
		fillPaint.setColor(Color.WHITE);
		fillPaint.setStyle(Paint.Style.FILL);

		strokePaint = new Paint();
		strokePaint.setColor(Color.WHITE);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2);

		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setStyle(Paint.Style.FILL);
		
		volumeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_volume);
		muteIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_mute);
		
		// Both icons are scaled to a square of side volume_bar_width and drawn in the view's
		// bottom square.
		int iconSize = getResources().getDimensionPixelSize(R.dimen.volume_bar_width);
		
		volumeIcon = Bitmap.createScaledBitmap(volumeIcon, iconSize, iconSize, true);
		muteIcon = Bitmap.createScaledBitmap(muteIcon, iconSize, iconSize, true);
	}

	public int getMax() {
		return max;
	}

	public int getValue() {
		return value;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(backgroundRect, backgroundPaint);
		
		if(value > 0) {
			if (value == max) {
				// At full volume, the fill runs from 6 px below the top down to the track's bottom
				// inset.
				fillRect.set(width / 4 + 2, 3 * 2,
								width * 3 / 4 - 2, height - width - 3 * 2);
			} else {
				// The top edge is (height - width - 12) / (max - 1) * (max - value) + 6, in
				// integer math. With height 300, width 40, max 15 and value 10: 248 / 14 = 17, and
				// 17 * 5 + 6 = 91. This branch runs only when 0 < value < max, so max is at least
				// 2 and the divisor is never 0.
				fillRect.set(width / 4 + 2,
								(height - width - (2 * 6)) / (max - 1) * (max - value) + 3 * 2,
								width * 3 / 4 - 2, height - width - 3 * 2);
			}
	
			canvas.drawRect(fillRect, fillPaint);
			// The icon's top edge sits at height - width, so it fills the bottom square of the
			// view.
			canvas.drawBitmap(volumeIcon, 0, height - width, bitmapPaint);
		}else {
			canvas.drawBitmap(muteIcon, 0, height - width, bitmapPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);

		// The track covers the middle half of the width, from 4 px below the top to width + 4 px
		// above the bottom, which leaves room for the icon.
		backgroundRect.set(width / 4, 2 * 2, width * 3 / 4, height - width - 2
				* 2);

		// The stored sizes come from the specs alone; super still sets the measured dimensions.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setMax(int max) {
		this.max = max;
	}

	public void setValue(int value) {
		// Values outside 0 to max are ignored and cause no redraw.
		if (value >= 0 && value <= max) {
			this.value = value;
			invalidate();
		}
	}
}
