/*
 * Draws an on-screen directional pad with OpenGL ES 1.1 textures and turns touch points into one
 * of eight directions plus that direction's input bit mask. The calls must come in order:
 * construct, then loadBitmaps decodes the images and measures the pad arms from the first one.
 * Next, uploadTextures runs on the GL thread, and setScreenSize places the pad through
 * OnScreenInputLayout and builds the touch rectangles. Each onTouch call then sets pressedDir and
 * pressedMask, and draw binds the texture whose index equals pressedDir. recycleBitmaps and
 * deleteTextures release the images and the GL textures.
 */
package com.cyderel.retrobox.emu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;
import android.opengl.GLUtils;
import android.preference.PreferenceManager;

public class DpadOverlay {
	protected OnScreenInputLayout layout; // button 的layout

	// 方向键图片资源id list
	private int[] resIds;
	// General variables
	protected int alpha;
	/**
	 * Multiplies image pixel coordinates, the button margin preference and the texture size, and
	 * is also handed to OnScreenInputLayout.
	 */
	private float scale;
	private Bitmap[] bitmaps;
	/**
	 * GL texture names in resIds order; 0 marks a slot with no texture, which draw and
	 * deleteTextures skip.
	 */
	private int[] textureIds;
	protected int pressedMask;  // 按下状态
	/**
	 * Input bit mask per direction, indexed by the dir constants below.
	 */
	private int[] dirMasks;

	// Touch variables
	protected int pressedDir;
	/**
	 * draw renders nothing while this is false, which is its initial value.
	 */
	protected boolean visible;
	private String slantMode;
	/**
	 * Height of the GL view, used by draw to turn a top-left y into the bottom-left y that
	 * glDrawTexiOES takes.
	 */
	private int viewHeight;
	/**
	 * Image size after scaling; null until loadBitmaps gets past its resource check.
	 */
	private Rect sourceRect;
	private Rect touchArea;
	/**
	 * Colored extents of the first image's arms in scaled image pixels, found by loadBitmaps and
	 * used by setScreenSize to inset the pads.
	 */
	private Rect horizBounds;
	private Rect vertBounds;
	private Rect horizPad;
	private Rect vertPad;
	private Rect slantRect;
	/**
	 * The values 0 to 8 index dirMasks, bitmaps and textureIds, so dPadResIds must list its images
	 * in this order and hold nine entries for draw to reach every direction.
	 */
	private final int dirNone = 0;
	private final int dirUp = 1;
	private final int dirUpRight = 5;
	private final int dirRight = 2;
	private final int dirDownRight = 6;
	private final int dirDown = 3;
	private final int dirDownLeft = 7;
	private final int dirLeft = 4;
	private final int dirUpLeft = 8;
	private Context context;

	public DpadOverlay(Context context, float scale, int layoutIndex, int[] dPadResIds) {
		this.context = context;
		pressedMask = 0;
		this.scale = scale;
		bitmaps = new Bitmap[dPadResIds.length];
		this.resIds = new int[dPadResIds.length];
		this.textureIds = new int[dPadResIds.length];
		for (int i = 0; i < dPadResIds.length; i++)
			this.resIds[i] = dPadResIds[i];
		// In both tables each diagonal entry is the OR of its two neighbours, e.g. index 5
		// (up-right) is 16 | 128 = 144, or 256 | 512 = 768.
		if (layoutIndex == 16)
			dirMasks = new int[]{0, 16, 128, 32, 64, 144, 160, 96, 80};
		else
			dirMasks = new int[]{0, 256, 512, 1024, 2048, 768, 1536, 3072, 2304};

		visible = false;
		alpha = 255;
		this.viewHeight = 0;
		sourceRect = null;
		touchArea = null;
		slantMode = "normal";
		// The layout works out the pad's on-screen bounds and buttonScale later, when
		// setScreenSize passes it the viewport.
		layout = new OnScreenInputLayout(this.context, layoutIndex, this.scale);
	}

	/**
	 * Stops early with every bitmap left null if any resource id is 0; setScreenSize then fails on
	 * the null sourceRect and bounds.
	 */
	public void loadBitmaps() {
		// The slant preference is read only here, so setScreenSize uses the value from the latest
		// loadBitmaps call.
		pressedDir = dirNone;
		slantMode = PreferenceManager.getDefaultSharedPreferences(context).getString("list_input_slanting_key", "normal");
		// Return if not all resources were chosen
		for (int i = 0; i < resIds.length; i++)
			if (resIds[i] == 0)
				return;

		// Load normal image to get dimensions and to compute bounds
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Turns off density scaling so measured coordinates are raw image pixels, scaled only by
		// this class's scale.
		opt.inScaled = false;
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resIds[0], opt);
		sourceRect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());

		// Compute bounds. Pixels whose color part is zero are skipped
		horizBounds = new Rect();
		// -1 means not found yet; if a scan line has no colored pixel, left or top stays -1 and
		// right or bottom stays 0.
		horizBounds.left = -1;
		horizBounds.top = -1;
		for (int x = 0; x < sourceRect.width(); x++) {
			// Scans row 25: left takes the first and right the last pixel with nonzero RGB, so
			// alpha alone doesn't count. At scale 1.5, colored pixels from x=4 to x=95 give left 6
			// and right 142. getPixel throws if the image is under 26 pixels on a side.
			if ((bmp.getPixel(x, 25) & 0x00ffffff) != 0x00000000 && horizBounds.left == -1)
				horizBounds.left = (int) (x * scale);
			if ((bmp.getPixel(x, 25) & 0x00ffffff) != 0x00000000)
				horizBounds.right = (int) (x * scale);
		}
		// Top and bottom come from the centre column instead.
		int half = sourceRect.width() / 2;
		for (int y = 0; y < sourceRect.height(); y++) {
			if ((bmp.getPixel(half, y) & 0x00ffffff) != 0x00000000 && horizBounds.top == -1)
				horizBounds.top = (int) (y * scale);
			if ((bmp.getPixel(half, y) & 0x00ffffff) != 0x00000000)
				horizBounds.bottom = (int) (y * scale);
		}
		vertBounds = new Rect();
		vertBounds.left = -1;
		vertBounds.top = -1;
		// The vertical arm is measured the same way, down column 25 and across the centre row.
		for (int y = 0; y < sourceRect.height(); y++) {
			if ((bmp.getPixel(25, y) & 0x00ffffff) != 0x00000000 && vertBounds.top == -1)
				vertBounds.top = (int) (y * scale);
			if ((bmp.getPixel(25, y) & 0x00ffffff) != 0x00000000)
				vertBounds.bottom = (int) (y * scale);
		}
		half = sourceRect.height() / 2;
		for (int x = 0; x < sourceRect.width(); x++) {
			if ((bmp.getPixel(x, half) & 0x00ffffff) != 0x00000000 && vertBounds.left == -1)
				vertBounds.left = (int) (x * scale);
			if ((bmp.getPixel(x, half) & 0x00ffffff) != 0x00000000)
				vertBounds.right = (int) (x * scale);
		}

		// Scale the source rect
		sourceRect.set(0, 0, (int) (sourceRect.width() * scale), (int) (sourceRect.height() * scale));

		// Load all the bitmaps for normal, up, right, down, left and the diagonals
		int textureWidth = nextPowerOfTwo((int) (bmp.getWidth() * scale));
		int textureHeight = nextPowerOfTwo((int) (bmp.getHeight() * scale));
		bitmaps[0] = Bitmap.createScaledBitmap(bmp, textureWidth, textureHeight, true);
		// createScaledBitmap may return its input when the size already matches, so the decoded
		// bitmap is recycled only when a new one was made.
		if (bitmaps[0] != bmp)
			bmp.recycle();
		// Apply the alpha
		bitmaps[0] = applyAlpha(bitmaps[0]);
		// The remaining images use the same options and texture size, so every direction texture
		// lines up with the first.
		for (int i = 1; i < resIds.length; i++) {
			bmp = BitmapFactory.decodeResource(context.getResources(), resIds[i], opt);
			bitmaps[i] = Bitmap.createScaledBitmap(bmp, textureWidth, textureHeight, true);
			if (bitmaps[i] != bmp)
				bmp.recycle();
			// Apply the alpha
			bitmaps[i] = applyAlpha(bitmaps[i]);
		}
	}

	/**
	 * Needs the GL context current; null slots are skipped, so nothing is uploaded after a
	 * loadBitmaps that stopped early.
	 */
	public void uploadTextures() {
		for (int i = 0; i < bitmaps.length; i++)
			if (bitmaps[i] != null)
				textureIds[i] = uploadTexture(bitmaps[i]);
	}

	/**
	 * Requires loadBitmaps to have filled sourceRect and the bounds, and should run again
	 * whenever slantMode may have changed.
	 */
	public void setScreenSize(int width, int height) {
		this.viewHeight = height;
		// The viewport gets sourceRect's scaled image size, which sets the layout.bounds and
		// layout.buttonScale used below.
		layout.setViewport(sourceRect.width(), sourceRect.height(), width, height);
		// Init touch control areas
		int buttonMargin = (int) (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("key_list_input_button_margin", "10")) * scale); // 10
		// The margin preference is parsed and scaled, e.g. "10" at scale 1.5 gives 15, and a
		// non-numeric value makes parseInt throw; touchArea is layout.bounds grown by that margin
		// on every side.
		touchArea = new Rect();
		touchArea.set(layout.bounds.left - buttonMargin, layout.bounds.top - buttonMargin, layout.bounds.right + buttonMargin, layout.bounds.bottom + buttonMargin);

		// Horizontal pad
		horizPad = new Rect();
		// Insets both sides by (horizBounds.left - margin) * buttonScale; with 40 and 15 at
		// buttonScale 2 that is 50, so horizPad runs from touchArea.left+50 to touchArea.right-50
		// at full height.
		horizPad.left = touchArea.left + (int) ((horizBounds.left - buttonMargin) * layout.buttonScale);
		horizPad.right = touchArea.right - (horizPad.left - touchArea.left);
		horizPad.top = touchArea.top;
		horizPad.bottom = touchArea.bottom;
		// Vertical pad
		vertPad = new Rect();
		vertPad.left = touchArea.left;
		vertPad.right = touchArea.right;
		// vertPad is inset the same way from top and bottom using vertBounds.top, at full width.
		vertPad.top = touchArea.top + (int) ((vertBounds.top - buttonMargin) * layout.buttonScale);
		vertPad.bottom = touchArea.bottom - (vertPad.top - touchArea.top);
		// Slant padding
		slantRect = new Rect();
		// slantRect grows the pad cross outward by a twelfth, sixth or quarter of the other pad's
		// extent; in normal mode a vertPad 300 wide widens horizPad by 50 on each side.
		switch (slantMode) {
			case "off":
				// All -1 gives an empty rectangle, and onTouch also skips the slant check for
				// "off".
				slantRect.set(-1, -1, -1, -1);
				break;

			case "small":
				// Extend the pads by a twelfth of the other pad's size
				slantRect.left = horizPad.left - (int) (vertPad.width() / 12.0f);
				slantRect.right = horizPad.right + (int) (vertPad.width() / 12.0f);
				slantRect.top = vertPad.top - (int) (horizPad.height() / 12.0f);
				slantRect.bottom = vertPad.bottom + (int) (horizPad.height() / 12.0f);
				break;

			// Because default shares the normal branch, any unrecognised preference value behaves
			// as normal.
			default:
			case "normal":
				// Extend the pads by a sixth of the other pad's size
				slantRect.left = horizPad.left - (int) (vertPad.width() / 6.0f);
				slantRect.right = horizPad.right + (int) (vertPad.width() / 6.0f);
				slantRect.top = vertPad.top - (int) (horizPad.height() / 6.0f);
				slantRect.bottom = vertPad.bottom + (int) (horizPad.height() / 6.0f);
				break;

			case "large":
				slantRect.left = horizPad.left - (int) (vertPad.width() / 4.0f);
				slantRect.right = horizPad.right + (int) (vertPad.width() / 4.0f);
				slantRect.top = vertPad.top - (int) (horizPad.height() / 4.0f);
				slantRect.bottom = vertPad.bottom + (int) (horizPad.height() / 4.0f);
				break;
		}
	}

	/**
	 * Every slot must hold a bitmap, so call only after a full loadBitmaps.
	 */
	public void recycleBitmaps() {
		for (int i = 0; i < bitmaps.length; i++) {
			bitmaps[i].recycle();
			bitmaps[i] = null;
		}
	}

	public void deleteTextures() {
		// Zeroing each name after deletion lets repeated calls skip it; the GL context must be
		// current.
		for (int i = 0; i < textureIds.length; i++)
			if (textureIds[i] != 0) {
				GLES11.glDeleteTextures(1, new int[]{textureIds[i]}, 0);
				textureIds[i] = 0;
			}
	}

	/**
	 * Returns true when a direction was found. pressedDir is cleared on every call, but
	 * pressedMask is written only when a direction is found, so after a false return it still
	 * holds the previous mask.
	 */
	public boolean onTouch(int x, int y) {
		// If the Finger is not in touch area, we can't do anything to handle the event
		if (touchArea == null || !touchArea.contains(x, y)) {
			// Also covers calls made before setScreenSize, while touchArea is still null.
			pressedDir = dirNone;
			return false;
		}

		pressedDir = dirNone;

		// Priority was given to cross buttons. Check their state first
		if (horizPad.contains(x, y)) {
			// A band around the centre picks neither direction: height 200 gives half 100 and
			// quarter 25, so y below 75 is up, above 125 is down, and 75 to 125 is neither.
			int half = horizPad.height() / 2;
			int quarter = half / 4; //四分之一进行区分范围
			int fingerY = y - horizPad.top;//手指的高度位置
			if (half - quarter > fingerY) //上区域
				pressedDir = dirUp;
			else if (half + quarter < fingerY) //下区域
				pressedDir = dirDown;
			if (pressedDir != dirNone)
				pressedMask = dirMasks[pressedDir];
		}

		// Left and right use the same band across vertPad's width, and combine with an up or down
		// already found into a diagonal.
		if (vertPad.contains(x, y)) {
			int half = vertPad.width() / 2;//竖向区域宽度的一半
			int quarter = half / 4;//竖向区域宽度的八分之一
			int fingerX = x - vertPad.left;//手指的宽度位置

			if (half - quarter > fingerX) {//左区域
				switch (pressedDir) {
					case dirUp:
						pressedDir = dirUpLeft;
						break;
					case dirDown:
						pressedDir = dirDownLeft;
						break;
					default:
						pressedDir = dirLeft;
						break;
				}
				pressedMask = dirMasks[pressedDir];
			} else if (half + quarter < fingerX) {//右区
				switch (pressedDir) {
					case dirUp:
						pressedDir = dirUpRight;
						break;
					case dirDown:
						pressedDir = dirDownRight;
						break;
					default:
						pressedDir = dirRight;
						break;
				}
				pressedMask = dirMasks[pressedDir];
			}
		}

		// The slant corners are checked only when neither pad produced a direction.
		if (pressedDir != dirNone)
			return true;

		// Check for slant pad
		if (slantMode.equals("off") || !slantRect.contains(x, y))
			return false;

		// slantRect is split into quadrants; a finger exactly on the middle row returns false,
		// while the middle column counts as right.
		int fingerX = x - slantRect.left;
		int fingerY = y - slantRect.top;
		if (fingerY < slantRect.height() / 2) {//上区域
			if (fingerX < slantRect.width() / 2)//左区域
				pressedDir = dirUpLeft;
			else
				pressedDir = dirUpRight;
			pressedMask = dirMasks[pressedDir];
			return true;
		} else if (fingerY > slantRect.height() / 2) {//低区域
			if (fingerX < slantRect.width() / 2)
				pressedDir = dirDownLeft;
			else
				pressedDir = dirDownRight;
			pressedMask = dirMasks[pressedDir];
			return true;
		}

		return false;
	}

	public void draw() {
		if (layout.bounds == null || layout.bounds.isEmpty() || !visible)
			return;

		// pressedDir picks the texture, so the image shown follows the latest onTouch result.
		if (textureIds[pressedDir] != 0) {
			GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, textureIds[pressedDir]);
			// y is flipped to GL's bottom-left origin: viewHeight 1080, top 700 and height 300
			// give 80.
			GLES11Ext.glDrawTexiOES(layout.bounds.left, viewHeight - layout.bounds.top - layout.bounds.height(), 0, layout.bounds.width(), layout.bounds.height());
		}
	}

	// bitmap 填充透明度
	private Bitmap applyAlpha(Bitmap bitmap) {
		// 255 is the constructor's value and returns the bitmap as is; any other alpha redraws it
		// into a new ARGB_8888 bitmap through a paint with that alpha.
		if (alpha == 255)
			return bitmap;
		Bitmap bmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		Rect des = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		paint.setAlpha(alpha);
		canvas.drawBitmap(bitmap, src, des, paint);

		return bmp;
	}

	private int uploadTexture(Bitmap bmp) {
		int[] textureHandle = new int[1];

		GLES11.glGenTextures(1, textureHandle, 0);
		GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, textureHandle[0]);
		GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, bmp, 0);
		// The negative height in the crop rectangle flips the image vertically for glDrawTexiOES,
		// matching Bitmap's top-down rows.
		int[] crop = {0, bmp.getHeight(), bmp.getWidth(), -bmp.getHeight()};
		GLES11.glTexParameteriv(GLES11.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
		// GL_REPLACE draws texels as they are, ignoring the current color.
		GLES11.glTexEnvf(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_REPLACE);

		return textureHandle[0];
	}

	// 不小于n的最小2的幂, 至少为2
	private int nextPowerOfTwo(int n) {
		// For example, 100 becomes 128, 128 stays 128, and 0 becomes 2.
		int m = 2;
		while (n > m)
			m *= 2;
		return m;
	}
}
