/*
 * Draws multi-line outlined text. Text from the sText attribute or from setText is split on
 * newlines, and each line is drawn twice in bold font.ttf from the assets: first with the stroke
 * paint, then with the fill paint. Colors, outline width, text size and centering come from the
 * StrokeTextView styleable attributes. onMeasure sets lineSpacing and drawX, which onDraw then
 * reads.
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

public class StrokeMessageView extends View {
	private String text;

	/**
	 * Kept in step with text by the constructor and by both setText methods; it is an empty array
	 * when text is null.
	 */
	private String[] lines;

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

	public StrokeMessageView(Context context) {
		this(context, null);
	}

	public StrokeMessageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StrokeMessageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The hardware layer is skipped in the layout editor's preview.
		if (!isInEditMode()) {
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}

		TypedArray arr = getContext().obtainStyledAttributes(attrs,
				StyleableIds.StrokeTextView);

		// Default sizes are in pixels.
		textColor = arr.getColor(StyleableIds.StrokeTextView_sTextColor, Color.RED);
		strokeColor = arr.getColor(StyleableIds.StrokeTextView_sBorderColor, Color.WHITE);
		strokeWidth = arr.getDimensionPixelSize(StyleableIds.StrokeTextView_sBorderSize, 2);
		textSize = arr.getDimensionPixelSize(StyleableIds.StrokeTextView_sTextSize, 30);
		text = arr.getString(StyleableIds.StrokeTextView_sText);
		
		if (text != null) {
			// split drops trailing empty strings, so "a\nb\n" gives two lines.
			lines = text.split("\n");
		}else {
			lines = new String[0];
		}
		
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
		
		// With CENTER alignment, drawX marks the middle of each line; with LEFT, it marks the left
		// edge.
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

		 int y = 0;
		 for(String line : lines) {
			 // outline first, then the fill on top of it
			 canvas.drawText(line, drawX, (textSize - strokeWidth + lineSpacing) + y, strokePaint);
			 canvas.drawText(line, drawX, (textSize - strokeWidth + lineSpacing) + y, fillPaint);
			 y += textSize + lineSpacing;
		 }
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		lineSpacing = (int) (textSize * 0.2); // 20% of text size

		// The measure mode is ignored, and the width adds twice the outline to the offered size,
		// so it can exceed what the parent offers.
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec)
				+ (strokeWidth * 2);
		// Height is lines*textSize + (lines+1)*2*strokeWidth + lines*lineSpacing. For three lines
		// with the defaults, that is 90 + 16 + 18 = 124.
		measuredHeight = textSize * lines.length + (strokeWidth * 2)
				* (lines.length + 1) + lineSpacing * lines.length;
		
		setMeasuredDimension(measuredWidth, measuredHeight);

		if (centered) {
			// Centered lines are anchored at the middle of the measured width; left-aligned lines
			// start one outline width in.
			drawX = (measuredWidth / 2);
		} else {
			drawX = strokeWidth;
		}
		
		ensureText();
	}

	/**
	 * Only invalidate is called, with no requestLayout, so the height keeps the old line count
	 * until another measure pass.
	 */
	public void setText(String text) {
		this.text = text;

		if (this.text != null) {
			lines = this.text.split("\n");
		}else {
			lines = new String[0];
		}

		ensureText();
		invalidate();
	}

	public void setText(StringBuffer sb) {
		this.text = sb.toString();

		if (this.text != null) {
			lines = this.text.split("\n");
		}else {
			lines = new String[0];
		}

		ensureText();
		invalidate();
	}

	/**
	 * Only the fill color changes; the outline keeps strokeColor.
	 */
	public void setTextColor(int color) {
		fillPaint.setColor(color);

		invalidate();
	}
}
