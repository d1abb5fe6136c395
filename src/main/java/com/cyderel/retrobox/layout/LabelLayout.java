package com.cyderel.retrobox.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;

import com.cyderel.retrobox.AdState;
import com.cyderel.retrobox.console.LayoutPrefs.Orientation;
import com.cyderel.retrobox.console.LayoutPrefs.PositionData;
import com.cyderel.retrobox.console.LayoutPrefs.ScreenType;

/**
 * Places a text label, either from a stored position or anchored to a bottom corner of the screen.
 */
public class LabelLayout
{
	// Handles
	private Context context;
	private AdState layoutStore;
	
	// Properties
	private ScreenType screenType;
	private float scale;
	protected Rect bounds;

	// State
	private int screenWidth, screenHeight;

	public LabelLayout(Context context, ScreenType screenType, float scale, String text, Paint paint)
	{
		this.context = context;
		this.screenType = screenType;
		this.scale = scale;

		layoutStore = new AdState(this.context);

		Rect r = measureText(paint, text);

		bounds = new Rect();
		// The 25 pixels add height below the measured glyph bounds, which are often tighter than
		// the drawn line.
		bounds.set(0, 0, r.width(), r.height() + 25);
	}

	/**
	 * Sets custom layout bounds.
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

	/**
	 * Set display metrics.
	 * 
	 * @param width screen width
	 * @param height screen height
	 */
	public void setScreenSize(int width, int height)
	{
		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * Loads the layout from a saved state (if available).
	 */
	public void refresh()
	{
		PositionData data = layoutStore.loadLayout(screenType, getOrientation());

		Rect r = new Rect();

		// Any negative stored field discards the whole stored position and falls back to the
		// default corner.
		if (data.x >= 0 && data.y >= 0 && data.right >= 0 && data.bottom >= 0)
		{
			r.set(data.x, data.y, data.right, data.bottom);
		}
		else
		{
			// Margin of 10 scaled units rounded to the nearest pixel; at scale 1.5 it is 15.
			int offset = (int) ((scale * 10) + 0.5f);

			r.bottom = screenHeight - offset;
			r.top = r.bottom - bounds.height();

			// SOC labels sit at the bottom left; every other screen type sits at the bottom right.
			if (screenType == ScreenType.SOC)
			{
				r.left = offset;
				r.right = r.left + bounds.width();
			}
			else
			{
				r.right = screenWidth - offset;
				r.left = r.right - bounds.width();
			}
		}

		// Replaces the rectangle, so a Rect taken earlier from getBounds() no longer tracks this
		// layout.
		bounds = r;
	}

	/**
	 * Saves the layout state as a resolution dependent layout entry.
	 */
	public void apply()
	{
		if (layoutStore == null)
			return;

		if (bounds == null || bounds.isEmpty())
			return;

		layoutStore.saveLayout(screenType, getOrientation(), screenHeight, bounds.left, bounds.top, bounds.right, bounds.bottom);
	}

	public Rect getBounds()
	{
		return bounds;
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

	/**
	 * Get the current orientation.
	 * 
	 * @return portrait or landscape depending on the screen, else returns portrait
	 */
	private Orientation getOrientation()
	{
		Configuration config = context.getResources().getConfiguration();

		return config.orientation == Configuration.ORIENTATION_LANDSCAPE ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
	}
}
