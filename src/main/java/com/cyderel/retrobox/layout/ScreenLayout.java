package com.cyderel.retrobox.layout;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import com.cyderel.retrobox.AdState;
import com.cyderel.retrobox.EmuDispatcher;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.console.LayoutPrefs.Orientation;
import com.cyderel.retrobox.console.LayoutPrefs.PositionData;
import com.cyderel.retrobox.console.LayoutPrefs.ScreenType;

/**
 * Computes and persists the on-screen rectangle of one emulator display; setScreenSize() must run
 * before any layout is computed, since every mode reads screenWidth and screenHeight.
 */
public class ScreenLayout
{
	// Handles
	private Context context;
	private AdState layoutStore;
	private ConsoleSettings settings;

	// Properties
	private ScreenType screenType;
	protected Rect bounds;

	// State
	private int screenWidth, screenHeight;
	private String sizeMode;

	public ScreenLayout(Context context, ScreenType screenType)
	{
		this.context = context;
		this.screenType = screenType;

		layoutStore = new AdState(this.context);
		settings = new ConsoleSettings(this.context);

		bounds = new Rect();

		// Only the main screen creates the core, so constructing a sub screen never repeats that
		// step; EmuDispatcher.getMaxWidth() in the original modes relies on it.
		if (screenType == ScreenType.MAIN_SCREEN)
		{
			EmuDispatcher.detectSystem(this.context);
			EmuDispatcher.createCore();
		}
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
	 * Sets the screen size mode.
	 * <p> Available modes:
	 * <ul><li>full: adjust to fill the entire screen. NDS will occupy half the screen, one screen for each display</li>
	 * <li>originalx2: double the original resolution</li>
	 * <li>originalx3: triple the original resolution</li>
	 * <li>originalx4: quadruple the original resolution</li>
	 * <li>custom: adapt the screen to the bounds specified using setBounds()</li>
	 * <li>custom_fix: same as custom</li>
	 * <li>normal: fit the maximum size while preserving the aspect ratio from the console settings</li>
	 * <li>wide: resize to 16:9 ratio</li>
	 * <li>vga: resize to 4:3 ratio</li></ul>
	 * </p>
	 * <p class="note"> Should contain all layout dimensions (preferably with setScreenSize()) before calling this method.</p>
	 * 
	 * @param mode setting identifier string
	 */
	public void setSizeMode(String mode)
	{
		sizeMode = mode;

		// Current bounds act as placement hints, so a custom mode keeps the rectangle set by
		// setBounds() when all four values are non-negative.
		computeLayout(bounds.left, bounds.top, bounds.right, bounds.bottom);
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
	 * Loads the layout from a saved state (if available).
	 */
	public void refresh()
	{
		loadSizeMode();

		// A stored position with any negative field counts as "no hint" in computeLayout().
		PositionData data = layoutStore.loadLayout(screenType, getOrientation());

		computeLayout(data.x, data.y, data.right, data.bottom);
	}

	/**
	 * Saves the layout state as a resolution dependent layout entry.
	 */
	public void apply()
	{
		if (layoutStore == null)
			return;

		// An empty rectangle is never saved, so a zero-size layout cannot overwrite a stored one.
		if (bounds == null || bounds.isEmpty())
			return;

		layoutStore.saveLayout(screenType, getOrientation(), screenHeight, bounds.left, bounds.top, bounds.right, bounds.bottom);
	}

	public Rect getBounds()
	{
		return bounds;
	}

	/**
	 * Loads the screen size mode setting.
	 */
	private void loadSizeMode()
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		String key = settings.appendConsoleSuffix("key_list_settings_layout_screen_size");
		sizeMode = sharedPreferences.getString(key, "normal");
	}

	/**
	 * Computes a layout base on the current screen size mode setting.
	 * 
	 * @param left default left value
	 * @param top default top value
	 * @param right default right value
	 * @param bottom default bottom value
	 */
	private void computeLayout(int left, int top, int right, int bottom)
	{
		int frameWidth, frameHeight, frameX, frameY;
		// All four values must be non-negative to count as hints; one negative value sends custom
		// modes to the aspect-ratio branch.
		boolean hints = left >= 0 && top >= 0 && right >= 0 && bottom >= 0;
		Configuration config = context.getResources().getConfiguration();

		// sizeMode must be set first (setSizeMode() or refresh()), otherwise equals() throws on
		// null.
		if (sizeMode.equals("full"))
		{
			frameWidth = screenWidth;
			frameHeight = screenHeight;

			// handling for NDS
			if (settings.isCurrentConsole("NDS"))
			{
				if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
					frameHeight /= 2;
				else
					frameWidth /= 2;
			}

			frameX = frameY = 0;
		}
		else if (sizeMode.matches("original.*"))
		{
			int multiplier, originalWidth, originalHeight;

			originalWidth = EmuDispatcher.getMaxWidth();
			originalHeight = EmuDispatcher.getMaxHeight();

			// handling for NDS
			if (settings.isCurrentConsole("NDS"))
				originalHeight /= 2;

			switch (sizeMode)
			{
				case "originalx2":
					multiplier = 2;
					break;

				case "originalx3":
					multiplier = 3;
					break;

				case "originalx4":
					multiplier = 4;
					break;

				// Any other "original..." value, such as "original", draws at native size.
				default:
					multiplier = 1;
					break;
			}

			frameWidth = originalWidth * multiplier;
			frameHeight = originalHeight * multiplier;

			// center the frame on the hinted bounds
			if (hints)
			{
				// Example: hints 100..500 wide and a 512-wide frame give frameX = 100 + 200 - 256
				// = 44.
				frameX = left + ((right - left) / 2) - (frameWidth / 2);
				frameY = top + ((bottom - top) / 2) - (frameHeight / 2);
			}
			// portrait orientation
			else if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				frameX = (screenWidth - frameWidth) / 2;
				frameY = 0;
			}
			else
			{
				// handling for NDS
				if (settings.isCurrentConsole("NDS"))
					frameX = (screenWidth / 2) - frameWidth;
				else
					frameX = (screenWidth - frameWidth) / 2;

				frameY = (screenHeight - frameHeight) / 2;
			}
		}
		else if ((sizeMode.equals("custom") || sizeMode.equals("custom_fix")) && hints)
		{
			frameWidth = right - left;
			frameHeight = bottom - top;

			frameX = left;
			frameY = top;
		}
		else
		{
			int aspectY, aspectX;

			switch (sizeMode)
			{
				case "wide":
					aspectX = 16;
					aspectY = 9;
					break;

				case "vga":
					aspectX = 4;
					aspectY = 3;
					break;

				default:
					// resolution ratio
					aspectX = settings.getAspectRatioWidth();
					// These two settings supply the ratio; a zero aspectX or aspectY makes the
					// divisions below throw.
					aspectY = settings.getAspectRatioHeight();
					break;
			}

			if (screenHeight > screenWidth)
			{
				// Example: 1080 wide at 4:3 gives frameHeight 1080 * 3 / 4 = 810.
				frameHeight = screenWidth * aspectY / aspectX;
				frameWidth = screenWidth;
			}
			else
			{
				frameWidth = screenHeight * aspectX / aspectY;
				frameHeight = screenHeight;
			}

			// handling for NDS
			if (settings.isCurrentConsole("NDS"))
			{
				if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					// Each NDS display is capped to half the screen so both fit.
					if (frameHeight > (screenHeight / 2))
						frameHeight = screenHeight / 2;
				}
				else
				{
					if (frameWidth > (screenWidth / 2))
						frameWidth = screenWidth / 2;
				}
			}
			else
			{
				if (frameHeight > screenHeight)
					frameHeight = screenHeight;

				if (frameWidth > screenWidth)
					frameWidth = screenWidth;
			}

			// portrait-shaped screens start at the origin
			if (screenHeight > screenWidth)
			{
				frameX = frameY = 0;
			}
			else
			{
				if (settings.isCurrentConsole("NDS"))
					frameX = (screenWidth / 2) - frameWidth;
				else
					frameX = (screenWidth - frameWidth) / 2;

				frameY = (screenHeight - frameHeight) / 2;
			}
		}

		// A hint that fits on screen keeps its origin and overrides every mode's placement, but
		// the frame size still comes from the mode.
		if (hints && left + frameWidth <= screenWidth && top + frameHeight <= screenHeight)
		{
			frameX = left;
			frameY = top;
		}
		// place the sub screen next to the main screen
		else if (screenType == ScreenType.SUB_SCREEN)
		{
			// Without a fitting hint the sub screen is shifted by one frame, below in portrait and
			// to the right in landscape.
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
				frameY = frameY + frameHeight;
			else
				frameX = frameX + frameWidth;
		}

		bounds.set(frameX, frameY, frameX + frameWidth, frameY + frameHeight);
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
