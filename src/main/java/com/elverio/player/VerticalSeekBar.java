/*
 * Shows a SeekBar vertically. Width and height are swapped when measuring and sizing, the canvas
 * is rotated before the standard drawing, and the touch y position is turned into progress so that
 * the top is the maximum.
 */
package com.elverio.player;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar { 
         public VerticalSeekBar(Context context) { 
                 super(context); 
         } 

         public VerticalSeekBar(Context context, AttributeSet attrs) { 
                 super(context, attrs); 
         } 

         public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) { 
                 super(context, attrs, defStyle); 
         } 

         // draw the horizontal seek bar rotated by 90 degrees
         protected void onDraw(Canvas c) { 
                 c.rotate(-90); 
                 // Moves the rotated drawing back into view. The horizontal bar's start then lies
                 // at the bottom and its end at the top.
                 c.translate(-getHeight(), 0); 
                 super.onDraw(c); 
         } 

         @Override 
         protected synchronized void onMeasure(int widthMeasureSpec,int heightMeasureSpec) { 
                 // Measures with the specs swapped, then swaps the result back, so the parent sees
                 // a tall view.
                 super.onMeasure(heightMeasureSpec, widthMeasureSpec); 
                 setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth()); 
         } 

         @Override 
         protected void onSizeChanged(int w, int h, int oldw, int oldh) { 
                 // Passes the sizes swapped so the base class lays out its track along the view's
                 // height.
                 super.onSizeChanged(h, w, oldh, oldw); 
         } 

         @Override 
         public boolean onTouchEvent(MotionEvent event) { 
                 if (!isEnabled()) { 
                         return false; 
                 } 

                 switch (event.getAction()) {

                 case MotionEvent.ACTION_DOWN:
                 case MotionEvent.ACTION_MOVE:
                 case MotionEvent.ACTION_UP: 
                         // y = 0 gives max and y = height gives 0. With max 100 and height 400, a
                         // touch at y = 100 sets 100 - 25 = 75. setProgress clamps touches that
                         // fall above or below the view.
                         setProgress(getMax() - (int) (getMax() * event.getY() / getHeight())); 
                         onSizeChanged(getWidth(), getHeight(), 0, 0); 
                         break; 

                 case MotionEvent.ACTION_CANCEL: 
                         break; 
                 } 
                 // Every event is consumed while the view is enabled, including cancel.
                 return true; 
         }
 }
