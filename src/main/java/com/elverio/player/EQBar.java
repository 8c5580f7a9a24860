/*
 * Draws a vertical level bar that holds a value from 0 to max and fills from the bottom in
 * proportion. Ticks on both edges mark a middle level. A tap on the upper or lower half steps the
 * value by one. onMeasure records the size that onDraw uses, and every change made by a tap or
 * setValue is reported to the listener.
 */
package com.elverio.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class EQBar extends View {
    private final Rect trackRect = new Rect();
    private final Rect fillRect = new Rect();

    private final Paint fillPaint;
    private final Paint tickPaint;
    private final Paint borderPaint = new Paint();

    /**
     * This is the level marked by the edge ticks; 0 puts them at the bottom.
     */
    private int mid;
    private int max;
    private int width;
    private int value;
    private int height;

    private EqBarListener listener;

    public EQBar(Context context) {
        this(context, null);
    }

    public EQBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EQBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2.0F);

        fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);

        tickPaint = new Paint();
        tickPaint.setColor(Color.WHITE);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(2.0F);
    }

    public int getMax() {
        return this.max;
    }

    public int getValue() {
        return this.value;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        canvas.drawRect(trackRect, borderPaint);

        if (value > 0) {
            if (value == max) {
                fillRect.set(6, 6, (width - 6), (height - 6));
            } else {
                // Each step is (height - 12) / max pixels, divided in integers first. With height
                // 112 and max 10 a step is 10, so value 3 fills from y 76 to 106.
                fillRect.set(6, 6 + ((height - 12) / max * (max - value)), width - 6, (height - 6));
            }

            canvas.drawRect(fillRect, fillPaint);
        }

        if (mid == 0) {
            canvas.drawLine(0, height - 4, 4, height - 4, tickPaint);
            canvas.drawLine(width - 4, height - 4, width, height - 4, tickPaint);
        } else {
            // A nonzero mid needs max above zero, since the tick height divides by max. Ticks use
            // the same step as the fill, so mid 5 at height 112 and max 10 sits at y 56.
            canvas.drawLine(0, 6 + ((height - 12) / max * (max - mid)), 4, 6 + ((height - 12) / max * (max - mid)), tickPaint);
            canvas.drawLine(width - 4, 6 + ((height - 12) / max * (max - mid)), width, 6 + ((height - 12) / max * (max - mid)), tickPaint);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        // The track is inset 4 px and the fill 6 px, leaving a 2 px gap inside the 2 px border.
        trackRect.set(4, 4, width - 4, height - 4);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Only the press counts: the upper half raises and the lower half lowers, each by one
            // and kept within 0 to max. The listener hears only real changes.
            if (event.getY() < (height / 2)) {
                if (value < max) {
                    value++;
                    invalidate();

                    if (listener != null) {
                        listener.onBarChanged(this, value);
                    }
                }
            } else {
                if (value > 0) {
                    value--;
                    invalidate();

                    if (listener != null) {
                        listener.onBarChanged(this, value);
                    }
                }
            }
        }

        // Returning true consumes every touch event, including moves and releases.
        return true;
    }

    /**
     * Neither clamps the current value nor redraws, so set max before value.
     */
    public void setMax(int max) {
        this.max = max;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public void setOnEQBarChangeListener(EqBarListener listener) {
        this.listener = listener;
    }

    /**
     * Out-of-range values are ignored, while an in-range value notifies the listener even if it is
     * unchanged.
     */
    public void setValue(int value) {
        if (value >= 0 && value <= max) {
            this.value = value;
            invalidate();

            if (listener != null) {
                listener.onBarChanged(this, value);
            }
        }
    }
}
