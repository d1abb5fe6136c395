package com.cyderel.retrobox.layout;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A translucent filled box with two centred lines of text, the second below the first.
 */
public class DualTextLayout
{
	// Handles
	private Paint textPaint, fillPaint, borderPaint;

	// Properties
	private Rect bounds;
	private String primaryText;
	private String secondaryText;

	// State
	private boolean borderVisible;
	private boolean hidden;

	public DualTextLayout(String text, float scale, boolean override)
	{
		fillPaint = new Paint();

		// The override flag only chooses the fill colour, blue instead of cyan; alpha 128 keeps
		// the content behind visible.
		if (!override)
			fillPaint.setColor(Color.CYAN);
		else
			fillPaint.setColor(Color.BLUE);

		fillPaint.setAlpha(128);

		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		// Text size scales with the display density factor; 14 at scale 2 gives 28.
		textPaint.setTextSize(14 * scale);

		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(Color.RED);

		bounds = new Rect();

		primaryText = text;
		secondaryText = "";
		borderVisible = false;
		hidden = false;
	}

	public void setSecondaryText(String text)
	{
		secondaryText = text;
	}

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
		if (bounds == null || hidden)
			return;

		canvas.drawRect(bounds, fillPaint);

		// draw primary text
		int textWidth = measureText(textPaint, primaryText).width();
		int textHeight = measureText(textPaint, primaryText).height();
		int startX = bounds.left + bounds.width() / 2 - textWidth / 2;
		// drawText takes a baseline, so this start point is only roughly centred vertically.
		int startY = bounds.top + bounds.height() / 2 - textHeight / 2;

		canvas.drawText(primaryText, startX, startY, textPaint);

		// draw secondary text
		textWidth = measureText(textPaint, secondaryText).width();
		int secondaryHeight = measureText(textPaint, secondaryText).height();
		startX = bounds.left + bounds.width() / 2 - textWidth / 2;
		// The secondary baseline sits one primary height plus half its own height lower; an empty
		// secondary text measures zero and draws nothing.
		startY = startY + textHeight + secondaryHeight / 2;

		canvas.drawText(secondaryText, startX, startY, textPaint);

		if (borderVisible)
		{
			canvas.drawLine(bounds.left, bounds.top, bounds.left, bounds.bottom, borderPaint);
			canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, borderPaint);
			canvas.drawLine(bounds.right, bounds.bottom, bounds.right, bounds.top, borderPaint);
			canvas.drawLine(bounds.right, bounds.top, bounds.left, bounds.top, borderPaint);
		}
	}

	/**
	 * After clear() draw() skips and setBounds() is ignored, so the layout cannot be shown again.
	 */
	public void clear()
	{
		bounds = null;
	}

	/**
	 * Measures the text based on the specified paint properties.
	 * 
	 * @param paint the paint whose properties will be used to measure the text with
	 * @param text the text to measure
	 * 
	 * @return the text bounds
	 */
	private Rect measureText(Paint paint, String text)
	{
		Rect r = new Rect();
		paint.getTextBounds(text, 0, text.length(), r);

		return r;
	}
}
