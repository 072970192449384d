/*
 * Draws a single row of round dots, one per page, each in a fixed-size square cell, with the dot
 * at the current index drawn white and the rest gray. onMeasure sizes the view from the page count
 * and a density-scaled cell, and onDraw lays the dots out left to right in those cells. Callers
 * change the count through updatePageCount, which re-measures, and the selected index through
 * update, which only redraws.
 */
package com.norsalix.showcase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class PageIndicator extends View {

	private int totalPageNo = 10;
	private int currentNo = 0;
	/**
	 * Width of one square cell in pixels; onMeasure replaces this default with 16 dp scaled by
	 * screen density, and onDraw reads it.
	 */
	protected int cellSize = 16; 
	private Paint dotPaint;
	private Context context;
	
	public PageIndicator(Context context) {
		super(context);
		this.context = context;
		initPaints();
	}
	
	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPaints();
	}
	
	private final void initPaints() {
		dotPaint = new Paint();
		dotPaint.setColor(Color.GRAY);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
       final DisplayMetrics dm = context.getResources().getDisplayMetrics();
       // For example, a density of 2.0 gives a 32 px cell, so ten pages measure 320 px wide and 32
       // px high when the parent does not fix the size.
       cellSize = (int) (dm.density * 16);
       setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// One cell per page
			result = totalPageNo * cellSize;
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// A single row of cells
			result = cellSize;
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	public void updatePageCount(int count) {
		this.totalPageNo = count;
		// A new count changes the measured width, so layout must run again before the redraw.
		requestLayout();
		invalidate();
	}
	
	public void update(int no) {
		this.currentNo = no;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// With a 32 px cell the dot is 16 px and inset 8 px, so dot i spans x from 32i+8 to 32i+24
		// and y from 8 to 24.
		final int dotSize = cellSize / 2;
		final int offset = (cellSize - dotSize) / 2;
		
		for(int i = 0, left = 0; i < totalPageNo; i++, left += cellSize) {
			if(i == currentNo) {
				RectF rect = new RectF(
						left + offset, offset, left + offset + dotSize, offset + dotSize);
				// The color is set for every dot because one Paint is shared by all of them, so
				// the gray set in initPaints is overwritten on each draw.
				dotPaint.setColor(Color.WHITE);
				canvas.drawOval(rect, dotPaint);
			}else {
				RectF rect = new RectF(
						left + offset, offset, left + offset + dotSize, offset + dotSize);
				dotPaint.setColor(Color.parseColor("#D2D2D2"));
				canvas.drawOval(rect, dotPaint);
			}
		}
	}
}
