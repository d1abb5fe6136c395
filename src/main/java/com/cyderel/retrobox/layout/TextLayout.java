package com.cyderel.retrobox.layout;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A single line of text drawn at the left edge of its bounds, with an optional red outline.
 */
public class TextLayout
{
	// Handles
	private Paint textPaint, borderPaint;

	// Properties
	private Rect bounds;
	private String text;

	// State
	private boolean borderVisible;
	private boolean hidden;

	public TextLayout(String text, float scale)
	{
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		// Example: scale 2 gives a 36 pixel text size.
		textPaint.setTextSize(18 * scale);

		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(Color.RED);

		bounds = new Rect();

		this.text = text;
		borderVisible = false;
		hidden = false;
	}

	/**
	 * Set if this text layout should be hidden (otherwise it shall be permanently drawn to a canvas).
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

	/**
	 * Returns the live paint, so callers can measure with it or change it in place.
	 */
	public Paint getTextPaint()
	{
		return textPaint;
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
		if (bounds == null || hidden)
			return;

		int startX = bounds.left;
		// The vertical midpoint is used as the text baseline, so glyphs sit above the centre line.
		int startY = bounds.top + bounds.height() / 2;

		canvas.drawText(text, startX, startY, textPaint);

		if (borderVisible)
		{
			canvas.drawLine(bounds.left, bounds.top, bounds.left, bounds.bottom, borderPaint);
			canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, borderPaint);
			canvas.drawLine(bounds.right, bounds.bottom, bounds.right, bounds.top, borderPaint);
			canvas.drawLine(bounds.right, bounds.top, bounds.left, bounds.top, borderPaint);
		}
	}

	/**
	 * Nulls the bounds, so later draw() and setBounds() calls do nothing.
	 */
	public void clear()
	{
		bounds = null;
	}
}
