/*
 * Draws a horizontal ruler of labelled ticks and lets the user drag a marker bitmap along it to
 * pick a value from 0 to mMaxScaleValue. A touch turns its x coordinate into a clamped progress
 * value, stores both, tells the listener and redraws. setCurrentProgress goes the other way: it
 * parks the value, and the next onDraw, once the width is known, converts it into an x position.
 * onDraw draws the grid first and then the marker, centred on that position but kept inside the
 * view's edges. The marker appears only after setBarBitmap has supplied a bitmap.
 */
package com.zenvavo.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ScaleSliderView extends View
{
	/**
	 * The upper end of the value range; the tick labels and both conversions scale to it.
	 */
	private int mMaxScaleValue = 234;
	private int mStepSize = 100; // pixel between every step
	private int mGridLineWidth = 2;
	private int mCurrentProgress;

	public void setBarBitmap(final Bitmap _barBitmap)
	{
		mBarBitmap = _barBitmap;
		invalidate();
	}

	private Bitmap mBarBitmap = null;
	private int mGridLineColor = Color.GRAY;
	private OnProgressChangedListener mOnProgressListener;
	/**
	 * Progress set from code and waiting for the next draw to become an x position; it is null
	 * whenever mCurrentXPosition already holds the current position.
	 */
	private Integer mTempCurrentPosition = null;

	private float mCurrentXPosition;

	public ScaleSliderView(final Context context)
	{
		super(context);
	}

	public ScaleSliderView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ScaleSliderView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public int getGridLineColor()
	{
		return mGridLineColor;
	}

	public void setGridLineColor(final int _gridLineColor)
	{
		// These setters do not call invalidate, so a change shows only at the next redraw.
		mGridLineColor = _gridLineColor;
	}

	public int getGridLineWidth()
	{
		return mGridLineWidth;
	}

	public void setGridLineWidth(final int _gridLineWidth)
	{
		mGridLineWidth = _gridLineWidth;
	}

	public int getMaxScaleValue()
	{
		return mMaxScaleValue;
	}

	public void setOnProgressListener(final OnProgressChangedListener _OnProgressChangedListener)
	{
		mOnProgressListener = _OnProgressChangedListener;
	}

	/**
	 * This method will set the current progress of the seek bar.
	 * 
	 * @param _progress - Values 0 to mMaxScaleValue
	 */
	public void setCurrentProgress(final int _progress)
	{
		mCurrentProgress = _progress;
		// Kept pending rather than converted now, because the view may not have a width yet before
		// layout.
		mTempCurrentPosition = _progress;
		invalidate();
	}

	/**
	 * This method will return the Current Progress
	 */
	public int getCurrentProgress()
	{
		return mCurrentProgress;
	}

	public void setMaxScaleValue(final int _maxScaleValue)
	{
		mMaxScaleValue = _maxScaleValue;
	}

	public int getStepSize()
	{
		return mStepSize;
	}

	public void setmStepSize(final int _stepSize)
	{
		mStepSize = _stepSize;
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{
		super.onDraw(canvas);

		drawGrid(canvas);


		if (mTempCurrentPosition != null)
		{
			mCurrentXPosition = convertProgressToPosition(getWidth(), mTempCurrentPosition);
			mTempCurrentPosition = null;

		}
		
		if (mBarBitmap != null)
		{
			Paint p = new Paint();

			// Centres the bitmap vertically, then moves it 10 px down; for example, a height of
			// 100 and a bitmap of 40 give yPos 40.
			int yPos = Math.abs((this.getHeight() - mBarBitmap.getHeight()) / 2) + 10;

			// The marker is centred on x but clamped to the edges: with a width of 300 and a
			// bitmap of 40, x 10 draws at 0, x 150 at 130 and x 290 at 260.
			if (mCurrentXPosition > mBarBitmap.getWidth() / 2)
			{
				if (mCurrentXPosition > this.getWidth() - mBarBitmap.getWidth() / 2)
					canvas.drawBitmap(mBarBitmap, this.getWidth() - mBarBitmap.getWidth(), yPos, p);
				else
					canvas.drawBitmap(mBarBitmap, mCurrentXPosition - mBarBitmap.getWidth() / 2, yPos, p);
			}
			else
				canvas.drawBitmap(mBarBitmap, 0, yPos, p);
		}
	}

	private void drawGrid(final Canvas canvas)
	{
		Paint gridLinePaing = new Paint();
		gridLinePaing.setColor(mGridLineColor);
		gridLinePaing.setTextSize(20);
		gridLinePaing.setStrokeWidth(mGridLineWidth);
		gridLinePaing.setDither(true);
		gridLinePaing.setAntiAlias(true);

		int textHeight = 25;

		// The division is done in ints before the float cast, so the fraction is dropped: a width
		// of 520 and a step of 100 give 5 intervals.
		float stepCount = ((this.getWidth() - 20) / mStepSize);

		float heightSubOffset = this.getHeight() / 6;

		int step;
		
		// For example, 234 over 5 intervals gives a step of 46 and labels 0, 46 ... 230; if the
		// maximum is smaller than the interval count, the step is forced to 1.
		step = (int) ((float) mMaxScaleValue / stepCount);

		if (step == 0)
			step = 1;

		int i;
		// Runs one more time than the interval count, so 5 intervals give 6 major ticks at
		// stepSize * i + 5. Each has a shorter minor tick halfway to the next and a label centred
		// above it on baseline 16.
		for (i = 0; i < Math.floor(stepCount) + 1; i++)
		{

			String num = "" + i * step;

			canvas.drawLine(mStepSize * i + 5, textHeight, mStepSize * i + 5, this.getHeight(), gridLinePaing);

			canvas.drawLine(mStepSize * i + 5 + mStepSize / 2, textHeight + heightSubOffset,
			                mStepSize * i + 5 + mStepSize / 2, this.getHeight() - heightSubOffset, gridLinePaing);

			canvas.drawText(num, mStepSize * i + 5 - gridLinePaing.measureText(num) / 2, 16, gridLinePaing);
		}

		// After the loop, i equals the tick count, so the main line runs to one step past the last
		// tick plus 10; 6 ticks of 100 end it at 610.
		int centerLinePosition = (this.getHeight() - mGridLineWidth + textHeight) / 2;

		// Draw the Main horizontal line
		canvas.drawLine(5, centerLinePosition, mStepSize * i + 10, centerLinePosition, gridLinePaing);

	}

	// A private method to return the progress value from X coordinates
	private int convertPositionToProgress(final float _xPos)
	{
		// The width less 10 is the full range. With a width of 310 and a max of 234, x 150 gives
		// 234 * 150 / 300 = 117; touches outside the range clamp to 0 or the max.
		int w = getWidth() - 10;

		int progress = (int) ((float) mMaxScaleValue * _xPos / w);

		if (progress > mMaxScaleValue)
			progress = mMaxScaleValue;
		if (progress < 0)
			progress = 0;

		return progress;
	}

	// A private method to return the X coordinates value from Progress value
	private float convertProgressToPosition(final int _width, final int _progress)
	{
		int w = getWidth() - 10;

		// The multiply and divide are done in ints, so the result is truncated: a width of 310 and
		// progress 117 give 300 * 117 / 234 = 150.
		float xpos = (w * _progress) / mMaxScaleValue;

		return xpos;
	}

	// A private method to publish the current progress
	private void publishProgress(final int _progress)
	{
		if (mOnProgressListener != null)
			mOnProgressListener.onProgressChanged(_progress);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		int x = (int) event.getX();
		int i = (int) event.getY();

		switch (event.getAction())
		{
		// Down, move and up all do the same thing: move the marker, convert it, publish the value
		// and redraw. Returning true for every event consumes the gesture, so move and up events
		// keep coming.
		case MotionEvent.ACTION_DOWN:
			mCurrentXPosition = x;
			mCurrentProgress = convertPositionToProgress(x);
			publishProgress(mCurrentProgress);
			invalidate();
			break;

		case MotionEvent.ACTION_UP:
			mCurrentXPosition = x;
			mCurrentProgress = convertPositionToProgress(x);

			publishProgress(mCurrentProgress);

			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			mCurrentXPosition = x;
			mCurrentProgress = convertPositionToProgress(x);
			
			publishProgress(mCurrentProgress);
			invalidate();
			break;
		}
		return true;
	}

	// Interface to Implement
	public interface OnProgressChangedListener
	{
		/**
		 * Receives progress already clamped to the range 0 to max.
		 */
		void onProgressChanged(int progress);
	}

}
