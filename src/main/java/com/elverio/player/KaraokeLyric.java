/*
 * Draws two lines of karaoke lyrics supplied by a LyricsPlayer. The first line sits at the left
 * margin and the second is right-aligned; each may carry a singer icon, and a row of up to four
 * notes counts down above them. When a singer is active, that line is split at the sung position
 * and drawn twice under clips: the sung part in the highlight paints and the rest in the normal
 * ones. setAdapter gives the source the paints to measure its lines with. onDraw then reads text,
 * bounds, colors and progress from the source each frame, guarded by a flag against overlapping
 * passes.
 */
package com.elverio.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

public class KaraokeLyric extends View {
    /**
     * These are per-frame copies of the line colors and singer codes, refreshed from the source at
     * the start of each draw.
     */
    private int leftColor;
    private int rightColor;
    private int leftIcon;
    private int rightIcon;
    /**
     * Baseline of the countdown notes, one text size above the first line's baseline.
     */
    private int noteY;
    private int leftX;
    /**
     * Baselines of the first and second lines, taken from the two top margins.
     */
    private int topY;
    private int bottomY;

    private int textSize;
    private int strokeWidth;
    private int fillColor;
    private int highlightColor;
    private int outlineColor;
    private int outlineHighlightColor;
    /**
     * Fixed at 100, so onMeasure keeps the full offered height.
     */
    private int heightPercent = 100;
    private int rightMargin;

    /**
     * Set while a draw pass runs; a pass that finds it already set skips the frame.
     */
    private final AtomicBoolean drawing = new AtomicBoolean(false);

    private Paint fillPaint;
    private Paint outlinePaint;
    private Paint highlightPaint;
    private Paint outlineHighlightPaint;
    private Paint iconPaint;

    private Bitmap maleIcon;
    private Bitmap femaleIcon;
    private Bitmap mixIcon;

    /**
     * Null until setAdapter is called; onDraw draws nothing without it.
     */
    private LyricsPlayer source;

    public KaraokeLyric(Context context) {
        this(context, null);
    }

    public KaraokeLyric(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KaraokeLyric(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Defaults are raw pixels.
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableIds.KaraokeLyric);

        textSize = a.getDimensionPixelSize(StyleableIds.KaraokeLyric_lyricSize, 24);
        strokeWidth = a.getDimensionPixelSize(StyleableIds.KaraokeLyric_lyricBorderSize, 6);
        // Fill and highlight default to transparent. The highlight color is overwritten per line
        // in onDraw, so only the fill ever shows its default.
        fillColor = a.getColor(StyleableIds.KaraokeLyric_lyricColor, 0x00000000);
        highlightColor = a.getColor(StyleableIds.KaraokeLyric_lyricFillColor, 0x00000000);
        outlineColor = a.getColor(StyleableIds.KaraokeLyric_lyricBorderColor, 0xFF000000);
        outlineHighlightColor = a.getColor(StyleableIds.KaraokeLyric_lyricBorderFillColor, 0xFFFFFFFF);
        topY = a.getDimensionPixelOffset(StyleableIds.KaraokeLyric_lyricMarginTop1, 20);
        bottomY = a.getDimensionPixelOffset(StyleableIds.KaraokeLyric_lyricMarginTop2, 60);
        leftX = a.getDimensionPixelOffset(StyleableIds.KaraokeLyric_lyricMarginLeft, 60);
        rightMargin = a.getDimensionPixelOffset(StyleableIds.KaraokeLyric_lyricMarginRight, 60);
        a.recycle();
        // All four text paints use this font in bold at the same size, so their glyphs line up
        // when drawn on top of each other.
        Typeface fontFace = Typeface.createFromAsset(context.getAssets(), "font.ttf");

        fillPaint = new Paint();
        fillPaint.setTypeface(Typeface.create(fontFace, Typeface.BOLD));
        fillPaint.setColor(fillColor);
        fillPaint.setTextSize(textSize);
        fillPaint.setAntiAlias(true);
        fillPaint.setFakeBoldText(false);
        fillPaint.setStyle(Style.FILL);
        fillPaint.setTextAlign(Align.LEFT);

        highlightPaint = new Paint();
        highlightPaint.setTypeface(Typeface.create(fontFace, Typeface.BOLD));
        highlightPaint.setColor(highlightColor);
        highlightPaint.setTextSize(textSize);
        highlightPaint.setAntiAlias(true);
        highlightPaint.setFakeBoldText(false);
        highlightPaint.setStyle(Style.FILL);
        highlightPaint.setTextAlign(Align.LEFT);

        // The stroke paints are drawn first and the fill paints over them, so the stroke shows as
        // an outline around each glyph.
        outlinePaint = new Paint();
        outlinePaint.setTypeface(Typeface.create(fontFace, Typeface.BOLD));
        outlinePaint.setColor(outlineColor);
        outlinePaint.setTextSize(textSize);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setFakeBoldText(false);
        outlinePaint.setStyle(Style.STROKE);
        outlinePaint.setStrokeWidth(strokeWidth);
        outlinePaint.setTextAlign(Align.LEFT);

        outlineHighlightPaint = new Paint();
        outlineHighlightPaint.setTypeface(Typeface.create(fontFace, Typeface.BOLD));
        outlineHighlightPaint.setColor(outlineHighlightColor);
        outlineHighlightPaint.setTextSize(textSize);
        outlineHighlightPaint.setAntiAlias(true);
        outlineHighlightPaint.setFakeBoldText(false);
        outlineHighlightPaint.setStyle(Style.STROKE);
        outlineHighlightPaint.setStrokeWidth(strokeWidth);
        outlineHighlightPaint.setTextAlign(Align.LEFT);

        iconPaint = new Paint();
        iconPaint.setAntiAlias(true);
        iconPaint.setStyle(Style.FILL);

        // For example, topY 80 and textSize 24 put the notes' baseline at 56.
        noteY = topY - textSize;

        maleIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.male);
        femaleIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.female);
        mixIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.mix);

        // Icons are scaled to 84 percent of the text size, keeping aspect ratio: textSize 50 gives
        // height 42, and a 100 by 120 image becomes 35 wide.
        int iconHeight = (textSize * 84) / 100;

        maleIcon = Bitmap.createScaledBitmap(maleIcon,
                (maleIcon.getWidth() * iconHeight) / maleIcon.getHeight(), iconHeight, true);
        femaleIcon = Bitmap.createScaledBitmap(femaleIcon,
                (femaleIcon.getWidth() * iconHeight) / femaleIcon.getHeight(), iconHeight, true);
        mixIcon = Bitmap.createScaledBitmap(mixIcon,
                (mixIcon.getWidth() * iconHeight) / mixIcon.getHeight(), iconHeight, true);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Only one pass runs at a time; a concurrent or reentrant call returns without drawing.
        if (!drawing.compareAndSet(false, true)) {
            return;
        }

        // The flag is reset on this early return too, or every later pass would skip.
        if (source == null || source.isIdle()) {
            drawing.set(false);
            return;
        }

        final String primaryText = source.getPrimaryText();
        final String secondaryText = source.getSecondaryText();
        final Rect primaryRect = source.getPrimaryBounds();
        final Rect secondaryRect = source.getSecondaryBounds();
        final float syllableOffset = source.getProgressOffset();
        final int canvasWidth = canvas.getWidth();
        // A value of -1 draws both lines whole, and 1 or 2 wipes the first or second line; any
        // other value draws just the countdown.
        final int activeSinger = source.getActiveSinger();
        final float progress = source.getProgress();
        // A faded line is drawn entirely in the highlight colors.
        final boolean primaryFaded = source.isPrimaryFaded();
        final boolean secondaryFaded = source.isSecondaryFaded();
        final int countdown = source.getCountdown();

        leftColor = source.getPrimaryColor();
        rightColor = source.getSecondaryColor();
        leftIcon = source.getPrimarySinger();
        rightIcon = source.getSecondarySinger();

        Bitmap firstIcon = null;
        Bitmap secondIcon = null;

        // singer icons: 1 male, 2 female, 3 mixed
        switch (leftIcon) {
            case 1:
                firstIcon = maleIcon;
                break;
            case 2:
                firstIcon = femaleIcon;
                break;
            case 3:
                firstIcon = mixIcon;
                break;
        }

        // Same mapping for the second line; codes outside 1 to 3 leave the icon null.
        switch (rightIcon) {
            case 1:
                secondIcon = maleIcon;
                break;
            case 2:
                secondIcon = femaleIcon;
                break;
            case 3:
                secondIcon = mixIcon;
                break;
        }

        // draw counter
        if (countdown > 0) {
            // Counts from 1 to 4 draw that many notes, each row outlined first and filled over it;
            // higher counts draw no notes.
            if (countdown == 1) {
                canvas.drawText("♪", leftX, noteY, outlinePaint);
                canvas.drawText("♪", leftX, noteY, fillPaint);
            }

            if (countdown == 2) {
                canvas.drawText("♪♪", leftX, noteY, outlinePaint);
                canvas.drawText("♪♪", leftX, noteY, fillPaint);
            }

            if (countdown == 3) {
                canvas.drawText("♪♪♪", leftX, noteY, outlinePaint);
                canvas.drawText("♪♪♪", leftX, noteY, fillPaint);
            }

            if (countdown == 4) {
                canvas.drawText("♪♪♪♪", leftX, noteY, outlinePaint);
                canvas.drawText("♪♪♪♪", leftX, noteY, fillPaint);
            }
        }

        // draw lyric
        if (activeSinger == -1) {
            // draw left singer
            if (primaryText.length() > 0) {
                // The check is only > 0, so a positive singer code must be 1, 2 or 3 for the icon
                // bitmap to exist.
                if (leftIcon > 0) {
                    // The icon sits 10 px left of the text, with its top textSize / 1.333 above
                    // the baseline. With textSize 24 and icon height 20, it spans from 18 px above
                    // to 2 px below the baseline.
                    canvas.drawBitmap(firstIcon, leftX - firstIcon.getWidth() - 10,
                            topY - textSize / 1.333F, iconPaint);
                }

                if (source.isPrimaryFaded()) {
                    // highlightPaint is shared by both lines, so its color is set before each use.
                    highlightPaint.setColor(leftColor);
                    canvas.drawText(primaryText, leftX, topY, outlineHighlightPaint);
                    canvas.drawText(primaryText, leftX, topY, highlightPaint);
                } else {
                    canvas.drawText(primaryText, leftX, topY, outlinePaint);
                    canvas.drawText(primaryText, leftX, topY, fillPaint);
                }
            }

            // draw right singer
            if (secondaryText.length() > 0) {
                // Right-aligns the second line: canvas width 1280, margin 60 and bounds right 400
                // give x 820, so the text ends at 1220.
                int secondaryX = canvasWidth - rightMargin - secondaryRect.right;

                if (rightIcon > 0) {
                    canvas.drawBitmap(secondIcon, secondaryX - secondIcon.getWidth() - 10,
                            bottomY - textSize / 1.333F, iconPaint);
                }

                if (source.isSecondaryFaded()) {
                    highlightPaint.setColor(rightColor);
                    canvas.drawText(secondaryText, secondaryX, bottomY, outlineHighlightPaint);
                    canvas.drawText(secondaryText, secondaryX, bottomY, highlightPaint);
                } else {
                    canvas.drawText(secondaryText, secondaryX, bottomY, outlinePaint);
                    canvas.drawText(secondaryText, secondaryX, bottomY, fillPaint);
                }
            }
        } else {
            // active left singer
            if (activeSinger == 1) {
                // The clip band spans the text bounds around the baseline, padded by the stroke
                // width so outlines are not cut.
                int top = topY + primaryRect.top - strokeWidth;
                int bottom = topY + primaryRect.bottom + strokeWidth;
                // This is the split between sung and unsung text. Without an active word it stays
                // at the line start, leaving the whole line unsung.
                float left = leftX;

                if (source.isWordActive()) {
                    left += syllableOffset;

                    // At full progress the split moves one stroke width further, so the last
                    // glyph's outline is highlighted too. For example, leftX 60, offset 150 and
                    // stroke 6 split at 216 instead of 210.
                    if (progress == 1) {
                        left += strokeWidth;
                    }
                }

                if (leftIcon > 0) {
                    canvas.drawBitmap(firstIcon, leftX - firstIcon.getWidth() - 10,
                            topY - textSize / 1.333F, iconPaint);
                }

                // The unsung part runs from the split to the text's right edge plus the stroke.
                // save and restore confine each clip to its own two draws.
                canvas.save();
                canvas.clipRect(left, top, leftX + primaryRect.right + strokeWidth, bottom);
                canvas.drawText(primaryText, leftX, topY, outlinePaint);
                canvas.drawText(primaryText, leftX, topY, fillPaint);
                canvas.restore();

                canvas.save();
                // The sung part runs from one stroke width left of the start up to the split, in
                // the highlight paints.
                canvas.clipRect(leftX - strokeWidth, top, left, bottom);
                highlightPaint.setColor(leftColor);
                canvas.drawText(primaryText, leftX, topY, outlineHighlightPaint);
                canvas.drawText(primaryText, leftX, topY, highlightPaint);
                canvas.restore();

                // draw secondary singer
                if (secondaryText.length() > 0) {
                    int secondaryX = canvasWidth - rightMargin - secondaryRect.right;

                    if (rightIcon > 0) {
                        canvas.drawBitmap(secondIcon, secondaryX - secondIcon.getWidth() - 10,
                                bottomY - textSize / 1.333F, iconPaint);
                    }

                    // The inactive second line is drawn whole, as in the no-singer case.
                    if (secondaryFaded) {
                        highlightPaint.setColor(rightColor);
                        canvas.drawText(secondaryText, secondaryX, bottomY, outlineHighlightPaint);
                        canvas.drawText(secondaryText, secondaryX, bottomY, highlightPaint);
                    } else {
                        canvas.drawText(secondaryText, secondaryX, bottomY, outlinePaint);
                        canvas.drawText(secondaryText, secondaryX, bottomY, fillPaint);
                    }
                }
            }

            // active right singer
            if (activeSinger == 2) {
                // Mirrors the first-singer case for the right-aligned second line, with the split
                // offset measured from secondaryX.
                int secondaryX = canvasWidth - rightMargin - secondaryRect.right;

                int top = bottomY + secondaryRect.top - strokeWidth;
                int bottom = bottomY + secondaryRect.bottom + strokeWidth;
                float left = secondaryX;

                if (source.isWordActive()) {
                    left += syllableOffset;

                    if (progress == 1) {
                        left += strokeWidth;
                    }
                }

                if (rightIcon > 0) {
                    canvas.drawBitmap(secondIcon, secondaryX - secondIcon.getWidth() - 10,
                            bottomY - textSize / 1.333F, iconPaint);
                }

                // Same two clipped passes as above, using the second line's bounds and bottomY.
                canvas.save();
                canvas.clipRect(left, top, secondaryX + secondaryRect.right + strokeWidth,
                        bottom);
                canvas.drawText(secondaryText, secondaryX, bottomY, outlinePaint);
                canvas.drawText(secondaryText, secondaryX, bottomY, fillPaint);
                canvas.restore();

                canvas.save();
                canvas.clipRect(secondaryX - strokeWidth, top, left, bottom);
                highlightPaint.setColor(rightColor);
                canvas.drawText(secondaryText, secondaryX, bottomY, outlineHighlightPaint);
                canvas.drawText(secondaryText, secondaryX, bottomY, highlightPaint);
                canvas.restore();

                // draw left singer
                if (primaryText.length() > 0) {
                    // The first line is drawn whole beside the active second line.
                    if (leftIcon > 0) {
                        canvas.drawBitmap(firstIcon, leftX - firstIcon.getWidth() - 10,
                                topY - textSize / 1.333F, iconPaint);
                    }

                    if (primaryFaded) {
                        highlightPaint.setColor(leftColor);
                        canvas.drawText(primaryText, leftX, topY, outlineHighlightPaint);
                        canvas.drawText(primaryText, leftX, topY, highlightPaint);
                    } else {
                        canvas.drawText(primaryText, leftX, topY, outlinePaint);
                        canvas.drawText(primaryText, leftX, topY, fillPaint);
                    }
                }
            }
        }

        // Releases the guard so the next frame can draw.
        drawing.set(false);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The height is the offered size scaled by heightPercent, whatever the measure mode; for
        // example, 400 at 100 percent stays 400.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                (MeasureSpec.getSize(heightMeasureSpec) * heightPercent) / 100);
    }

    public void setAdapter(LyricsPlayer source) {
        this.source = source;

        if (this.source != null) {
            // The constructor has already built the paints, so they exist here; calling setAdapter
            // again re-measures with the same paints.
            this.source.measureLines(fillPaint, highlightPaint);
        }

        // Clears the draw guard so the new source is drawn even if an earlier pass left it set.
        drawing.set(false);
    }
}
