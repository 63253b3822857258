/*
 * Draws a time scale over 0 to mMax, with a highlighted window from mLeftPosition to
 * mRightPosition and a bar bitmap at the window's right end. Dragging slides the whole window so
 * it ends at the touched position while its length stays the same. The background bitmaps load in
 * the constructors. The bar bitmap loads on the first draw, once the height is known. setDuration
 * resets the window to start at 0, and the listener gets the new bounds after each move that is
 * accepted.
 */
package com.zenvavo.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenvavo.R;

public class TimeSliderView extends View
{

	private Bitmap mDefBackgroundBitmap;
	private Bitmap mHightBackBitmap;
	private Bitmap mBarBitmap;
	private int mMax = 100;
	private int mLeftPosition = 0;
	private int mRightPosition = 30;
	private OnChangeListener mListener;

	public int getMax()
	{
		return mMax;
	}

	public void setMax(final int _max)
	{
		mMax = _max;
		// A max of 0 becomes 1, so the conversions never divide by zero.
		if (mMax == 0)
			mMax++;
	}

	public void setDuration(final int _time)
	{
		mRightPosition = _time;
		// For example, setDuration(30) sets the window to 0 to 30.
		mLeftPosition = 0;
		
		invalidate();
	}
	
	public void setOnChangeListener(final OnChangeListener _listener)
	{
		mListener = _listener;
	}

	private boolean isPressed = false;
	
	public interface OnChangeListener
	{
		void onChange(final int _leftPosition, final int _rightPosition);
	}

	public TimeSliderView(final Context context)
	{
		super(context);
		initBackgrounds();
	}

	public TimeSliderView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		initBackgrounds();
	}

	public TimeSliderView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		initBackgrounds();
	}
	
	private void initBackgrounds()
	{
		mDefBackgroundBitmap = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.time_scale_back)).getBitmap();

		mHightBackBitmap = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.time_sel_back)).getBitmap();
	}

	private void initBarBitmap()
	{
		Bitmap barTempBitmap = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.time_scale_bar)).getBitmap();

		// Scaled only when taller than the view, into a square as tall as the view, which changes
		// its shape if it was not square.
		if (barTempBitmap.getHeight() > this.getHeight())
		{
			mBarBitmap = Bitmap.createScaledBitmap(barTempBitmap, this.getHeight(), this.getHeight(),
					true);
		}
		else
			mBarBitmap = barTempBitmap;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Loaded here rather than in a constructor because getHeight is still 0 before layout.
		if (mBarBitmap == null)
			initBarBitmap();

		drawBack(canvas);

		drawBarHightBackground(canvas, mLeftPosition, mRightPosition);
		
		drawBar(canvas, convertPositionToX(mRightPosition));
	}

	private void drawBack(Canvas _canvas)
	{
		Paint p = new Paint();
		
		// The background fills the middle half of the height and is inset 10 px on each side.
		int yOfsset = this.getHeight() / 4;

		Rect rect = new Rect(10, yOfsset, this.getWidth() - 10, this.getHeight() - yOfsset);

		_canvas.drawBitmap(mDefBackgroundBitmap, null, rect, p);
	}

	private void drawBar(Canvas _canvas, final float _x)
	{
		Paint p = new Paint();

		// The bitmap's right edge sits 10 px past x; with x 150 and a width of 20, it spans 140 to
		// 160.
		_canvas.drawBitmap(mBarBitmap, _x - mBarBitmap.getWidth() + 10, 0, p);

	}

	private void drawBarHightBackground(Canvas _canvas, final int _left, final int _right)
	{
		Paint p = new Paint();
		
		int yOfsset = this.getHeight() / 4;

		// With a width of 210, a max of 100 and a window of 0 to 30, the highlight spans x 10 to
		// 60.
		Rect rect = new Rect((int) convertPositionToX(_left) + 10, yOfsset,
				(int) convertPositionToX(_right), this.getHeight() - yOfsset);

		_canvas.drawBitmap(mHightBackBitmap, null, rect, p);
	}

	private int convertXToPosition(final float _x)
	{
		try
		{
			// The same width that convertPositionToX draws with, so a touch lands where it is drawn.
			int w = this.getWidth() - 10;
		
			// For example, with a width of 210 and a max of 100, x 120 gives 100 * 120 / 200 = 60.
			int progress = (int) ((float) mMax * _x / w);

			if (progress > mMax)
				progress = mMax;
			if (progress < 0)
				progress = 0;
		
			return progress;
		}
		catch (Exception ex)
		{
			return 0;
		}
	}
	
	private float convertPositionToX(final int _position)
	{
		int w = this.getWidth() - 10;

		if (mMax == 0)
			mMax++;
		
		// The long product keeps a large width times position from overflowing int; the division
		// is still integer and truncates.
		float xpos = ((long) w * _position) / mMax;

		return xpos;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int x = (int) event.getX();
		int i = (int) event.getY();
		
		int progressWidth = mRightPosition - mLeftPosition;

		int position = convertXToPosition(x);
		// The full width maps past the max and clamps to mMax whenever the width is over 10, so
		// the touched position has to stay strictly below mMax.
		int maxX = convertXToPosition(this.getWidth());
		
		// Move the selected range so that it ends at the touched position
		if((position < maxX) && ((position - progressWidth) > 0))
		{
			// Reached only when the new start would be above 0. With a window length of 30, a
			// touch at 60 gives 30 to 60, while a touch at 20 is ignored.
			mRightPosition	= position;
			mLeftPosition = position - progressWidth;
			
			if(mListener != null)
				mListener.onChange(mLeftPosition, mRightPosition);
		}
		
		// Redraws even when the touch was rejected, and for every action type.
		invalidate();
		return true;
	}

}
