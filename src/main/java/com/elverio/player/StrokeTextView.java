/*
 * Single-line outlined text view. It draws its text at one baseline, first with the stroke paint
 * and then with the fill paint, in bold font.ttf. It reads the same StrokeTextView attributes as
 * StrokeMessageView. onMeasure computes lineSpacing and drawX, which onDraw reads.
 */
package com.elverio.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class StrokeTextView extends View {
	private String text;

	private int textColor;

	private int strokeColor;

	private int strokeWidth;

	private int textSize;

	private int lineSpacing;

	private boolean centered;

	private int drawX;

	private int measuredWidth;

	private int measuredHeight;

	private Paint fillPaint;

	private Paint strokePaint;

	public StrokeTextView(Context context) {
		this(context, null);
	}

	public StrokeTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (!isInEditMode()) {
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}

		TypedArray arr = getContext().obtainStyledAttributes(attrs,
				StyleableIds.StrokeTextView);

		textColor = arr.getColor(StyleableIds.StrokeTextView_sTextColor, Color.RED);
		strokeColor = arr.getColor(StyleableIds.StrokeTextView_sBorderColor, Color.WHITE);
		strokeWidth = arr.getDimensionPixelSize(StyleableIds.StrokeTextView_sBorderSize, 2);
		textSize = arr.getDimensionPixelSize(StyleableIds.StrokeTextView_sTextSize, 30);
		// May be null here; ensureText in onMeasure turns null into an empty string before the
		// first draw.
		text = arr.getString(StyleableIds.StrokeTextView_sText);
		centered = arr.getBoolean(StyleableIds.StrokeTextView_sAlignCenter, false);
		arr.recycle();

		Typeface baseFont = Typeface.createFromAsset(context.getAssets(),
				"font.ttf");

		fillPaint = new Paint();
		fillPaint.setTypeface(Typeface.create(baseFont, Typeface.BOLD));
		fillPaint.setColor(textColor);
		fillPaint.setTextSize(textSize);
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		
		if(centered) {
			fillPaint.setTextAlign(Align.CENTER);
		}else {
			fillPaint.setTextAlign(Align.LEFT);
		}

		strokePaint = new Paint();
		strokePaint.setTypeface(Typeface.create(baseFont, Typeface.BOLD));
		strokePaint.setColor(strokeColor);
		strokePaint.setTextSize(textSize);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeWidth);
		
		if(centered) {
			strokePaint.setTextAlign(Align.CENTER);
		}else {
			strokePaint.setTextAlign(Align.LEFT);
		}

	}

	private void ensureText() {
		if (text == null) {
			text = "";
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// outline first, then the fill on top of it
		canvas.drawText(text, drawX, (textSize - strokeWidth) + lineSpacing,
				strokePaint);
		canvas.drawText(text, drawX, (textSize - strokeWidth) + lineSpacing,
				fillPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		lineSpacing = (int) (textSize * 0.2); // 20% of text size

		// The measure mode is ignored; the width is the offered size plus twice the outline width.
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec)
				+ (strokeWidth * 2);
		// Leaves lineSpacing above and below the text, plus the outline on both sides. With the
		// defaults: 30 + 4 + 12 = 46.
		measuredHeight = textSize + (strokeWidth * 2) + lineSpacing * 2;
		
		setMeasuredDimension(measuredWidth, measuredHeight);

		if (centered) {
			drawX = measuredWidth / 2;
		} else {
			drawX = strokeWidth;
		}
		
		// drawText fails on a null string, so null text from the attribute is turned into an empty
		// string here.
		ensureText();
	}

	public void setText(String text) {
		// A null argument is stored as an empty string by ensureText.
		this.text = text;

		ensureText();
		invalidate();
	}

	public void setText(StringBuffer sb) {
		// toString is called on sb, so sb must not be null.
		this.text = sb.toString();

		ensureText();
		invalidate();
	}

	public void setTextColor(int color) {
		fillPaint.setColor(color);

		invalidate();
	}
}
