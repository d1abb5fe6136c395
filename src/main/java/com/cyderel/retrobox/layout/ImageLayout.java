package com.cyderel.retrobox.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Contains all information needed to layout the image.
 */
public class ImageLayout
{
	// Handles
	private Paint paint;
	private Bitmap bitmap;

	// Properties
	private Rect sourceRect;
	private Rect bounds;

	// State
	private boolean borderVisible;
	private boolean hidden;

	public ImageLayout(Context context, int resourceId)
	{
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.RED);

		bounds = new Rect();

		try
		{
			// If decoding runs out of memory the layout stays usable but draws nothing, because
			// draw() checks for a null bitmap.
			bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
			sourceRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			// Bounds start at the bitmap's natural size until setBounds() scales it.
			bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}
		catch (OutOfMemoryError error)
		{
			bitmap = null;
			sourceRect = null;
			error.printStackTrace();
		}

		borderVisible = false;
		hidden = false;
	}

	/**
	 * Sets the alpha value of the used Paint.
	 * 
	 * @param alpha alpha to set between 0 and 255
	 * 
	 * @see android.graphics.Paint#setAlpha(int)
	 */
	public void setAlpha(int alpha)
	{
		paint.setAlpha(alpha);
	}

	/**
	 * Set if this image layout should be hidden (otherwise it shall be permanently drawn to a canvas).
	 * 
	 * @param hidden true to hide
	 */
	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}

	/**
	 * Sets whether to make the layout bounds visible or not.
	 * 
	 * @param visible visibility state
	 */
	public void setBorderVisible(boolean visible)
	{
		borderVisible = visible;
	}

	public boolean isBorderVisible()
	{
		return borderVisible;
	}

	public Rect getBounds()
	{
		return bounds;
	}

	/**
	 * Sets layout bounds.
	 * 
	 * @param left left value
	 * @param top top value
	 * @param right right value
	 * @param bottom bottom value
	 */
	public void setBounds(int left, int top, int right, int bottom)
	{
		if (bounds == null)
			return;

		bounds.set(left, top, right, bottom);
	}

	public void draw(Canvas canvas)
	{
		// After recycle() both rectangles are null, so draw() becomes a no-op instead of touching
		// a recycled bitmap.
		if (sourceRect == null || sourceRect.isEmpty() || bounds == null || bounds.isEmpty() || bitmap == null || hidden)
			return;

		canvas.drawBitmap(bitmap, sourceRect, bounds, paint);

		if (borderVisible)
		{
			canvas.drawLine(bounds.left, bounds.top, bounds.left, bounds.bottom, paint);
			canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, paint);
			canvas.drawLine(bounds.right, bounds.bottom, bounds.right, bounds.top, paint);
			canvas.drawLine(bounds.right, bounds.top, bounds.left, bounds.top, paint);
		}
	}

	/**
	 * Ends the layout for good: setBounds() ignores calls once bounds is null and the bitmap is
	 * released.
	 */
	public void recycle()
	{
		sourceRect = null;
		bounds = null;

		if (bitmap != null)
		{
			bitmap.recycle();
			bitmap = null;
		}
	}
}
