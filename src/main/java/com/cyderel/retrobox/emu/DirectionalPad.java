/*
 * Draws an on-screen directional pad whose stick image follows the last touch point, and turns
 * that touch into an eight-way direction and two analog axis values. The expected order is
 * loadBitmaps, uploadTextures where the GL context is current, setScreenSize to place the pad,
 * size its centre and dead zones and centre the stick, then draw once per frame. Input comes from
 * updateTouch, which stores the touch point clamped to the pad; updateDirection maps that point to
 * a direction index and bit mask in directionCode, and getAxisX and getAxisY map it to values from
 * 0 to 255. resetTouch returns the stick to the centre.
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

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11Ext;

public class DirectionalPad {
    private final String tag = DirectionalPad.class.getSimpleName();

    /**
     * Indices into directionCodes; upAlias has the same value as up.
     */
    private final int noDirection = 0, up = 1, upAlias = 1, right = 2, down = 3, left = 4, upRight = 5, downRight = 6, downLeft = 7,
            upLeft = 8;

    private final int fullAlpha = 255;
    private Context context;
    private int[] textureIds;
    protected OnScreenInputLayout geometry;
    private float scale;
    private Bitmap[] bitmaps;
    /**
     * Entry 0 is the base image size shrunk to 70 percent, entry 1 the stick size; both include
     * scale.
     */
    private Rect[] bounds;
    private int[] resourceIds;
    protected int screenHeight;
    // Direction bit masks, indexed by direction
    protected int[] directionCodes;
    /**
     * Bit mask for the current direction, 0 when none.
     */
    protected int directionCode;
    protected boolean visible;
    protected int alpha;

    protected int directionIndex;
    /**
     * Direction from the most recent updateDirection that got past the centre box.
     */
    protected int lastDirection;
    protected int pointerId = -1; // id of the touch pointer holding the stick, -1 for none
    /**
     * Used by draw to convert top-based screen coordinates to GL's bottom-based ones.
     */
    private int viewHeight;
    /**
     * Half-extent of the small central box where no direction is reported.
     */
    private int centerHalfWidth;
    private int centerHalfHeight;
    /**
     * Current stick position in screen pixels, clamped to the pad by updateTouch.
     */
    private int touchX;
    private int touchY;
    /**
     * Full size of the bands along each axis where only a straight direction is reported.
     */
    private int deadZoneWidth;
    private int deadZoneHeight;
    /**
     * Added by getAxisX and getAxisY to push values away from the centre.
     */
    private int tolerance;

    public DirectionalPad(Context context, float scale, int layoutIndex, int[] resourceIds) {
        this.context = context;
        this.directionCode = 0;
        this.scale = scale;
        this.bitmaps = new Bitmap[resourceIds.length];
        this.resourceIds = new int[resourceIds.length];
        this.textureIds = new int[resourceIds.length];
        for (int i = 0; i < resourceIds.length; i++) {
            this.resourceIds[i] = resourceIds[i];
        }
        this.screenHeight = -1;
        // Entries follow index order none, up, right, down, left, upRight, downRight, downLeft,
        // upLeft, and each diagonal is the OR of its two straight masks, e.g. 16 | 128 = 144 for
        // upRight.
        this.directionCodes = new int[] { 0, 16, 128, 32, 64, 144, 160, 96, 80 };
        this.visible = false;
        this.alpha = this.fullAlpha;
        this.viewHeight = 0;
        this.bounds = null;
        this.centerHalfWidth = 0;
        this.centerHalfHeight = 0;
        this.touchX = 0;
        this.touchY = 0;
        this.deadZoneWidth = 0;
        this.deadZoneHeight = 0;
        this.geometry = new OnScreenInputLayout(this.context, layoutIndex, this.scale);
        this.tolerance = 0;
    }

    public void loadBitmaps() {
        // Direction state is reset even when loading stops early below.
        this.directionIndex = this.noDirection;
        this.lastDirection = this.noDirection;
        for (int i = 0; i < this.resourceIds.length; i++) {
            // If any id is 0 no bitmaps are made and bounds stays null.
            if (this.resourceIds[i] == 0) {
                return;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        this.bounds = new Rect[2];
        // Only the base (index 0) and stick (index 1) images are decoded.
        for (int i = 0; i <= 1; i++) {
            Bitmap buttonBitmap = BitmapFactory.decodeResource(this.context.getResources(), this.resourceIds[i], options);
            // The base is drawn at 70 percent, e.g. a 256 px image at scale 1 gives a base of 179
            // px, while its texture stays 256 px.
            float buttonScale = i == 0 ? 0.7f : 1.0f;
            this.bounds[i] = new Rect(0, 0, (int) (buttonBitmap.getWidth() * this.scale * buttonScale), (int) (buttonBitmap.getHeight() * this.scale * buttonScale));
            // Texture size uses scale without the 70 percent factor and is rounded up to a power
            // of two.
            int scaledWidth = nextPowerOfTwo((int) (buttonBitmap.getWidth() * this.scale));
            int scaledHeight = nextPowerOfTwo((int) (buttonBitmap.getHeight() * this.scale));
            this.bitmaps[i] = Bitmap.createScaledBitmap(buttonBitmap, scaledWidth, scaledHeight, true);
            // createScaledBitmap can return the source unchanged, so only a replaced source is
            // recycled.
            if (this.bitmaps[i] != buttonBitmap) {
                buttonBitmap.recycle();
            }
            this.bitmaps[i] = applyAlpha(this.bitmaps[i]);
        }
    }

    public void uploadTextures() {
        for (int i = 0; i < this.bitmaps.length; i++) {
            if (this.bitmaps[i] != null) {
                this.textureIds[i] = createTexture(this.bitmaps[i]);
            }
        }
    }

    public void setScreenSize(int width, int height) {
        this.viewHeight = height;
        // The pad is placed from the base image size; geometry.bounds is read after this.
        this.geometry.setViewport(this.bounds[0].width(), this.bounds[0].height(), width, height);
        // The centre box is one sixteenth of the pad, halved, e.g. a 256 px pad gives 16 and then
        // a half-extent of 8 px.
        this.centerHalfWidth = (this.geometry.bounds.width() / 16) / 2;
        this.centerHalfHeight = (this.geometry.bounds.height() / 16) / 2;
        this.deadZoneWidth = this.geometry.bounds.width();
        this.deadZoneHeight = this.geometry.bounds.height();
        // Dead zones are a quarter of the pad, e.g. 64 px for a 256 px pad, so 32 px on each side
        // of an axis.
        this.deadZoneWidth /= 4;
        this.deadZoneHeight /= 4;
        // The stick is re-centred in the new bounds, so a resize never leaves it outside the pad.
        resetTouch();
    }

    public void recycleBitmaps() {
        for (int i = 0; i < this.bitmaps.length; i++) {
            this.bitmaps[i].recycle();
            this.bitmaps[i] = null;
        }
    }

    public void deleteTextures() {
        for (int i = 0; i < this.textureIds.length; i++) {
            if (this.textureIds[i] != 0) {
                GLES11.glDeleteTextures(1, new int[] { this.textureIds[i] }, 0);
                this.textureIds[i] = 0;
            }
        }
    }

    /**
     * Returns true only for points inside the pad; points outside are stored clamped to the
     * nearest edge and return false, so the stick stays on the border.
     */
    public boolean updateTouch(int touchX, int touchY) {
        this.touchX = touchX;
        this.touchY = touchY;
        if (this.geometry.bounds == null) {
            return false;
        }
        if (this.geometry.bounds.contains(this.touchX, this.touchY)) {
            return true;
        }
        // Clamp the stored touch point to the pad bounds
        if (this.touchX < this.geometry.bounds.left) {
            this.touchX = this.geometry.bounds.left;
        }
        if (this.touchX > this.geometry.bounds.right) {
            this.touchX = this.geometry.bounds.right;
        }
        if (this.touchY < this.geometry.bounds.top) {
            this.touchY = this.geometry.bounds.top;
        }
        if (this.touchY > this.geometry.bounds.bottom) {
            this.touchY = this.geometry.bounds.bottom;
            return false;
        }
        return false;
    }

    public void setTolerance(int tolerance) {
        this.tolerance = tolerance;
    }

    public int getAxisX() {
        // Offset across the pad scaled to 0..255 and truncated, e.g. left 100, width 200 and touch
        // 150 give 63, and a tolerance of 10 gives 53; exactly 127 is left as is.
        int axis = (int) ((double) (this.touchX - this.geometry.bounds.left) / this.geometry.bounds.width() * 255.0);
        if (axis > 127) {
            axis += this.tolerance;
        } else if (axis < 127) {
            axis -= this.tolerance;
        }
        // Clamping keeps the tolerance from pushing values beyond 0..255.
        if (axis < 0) {
            axis = 0;
        }
        if (axis > 255) {
            axis = 255;
        }
        return axis;
    }

    public int getAxisY() {
        int axis = (int) ((double) (this.touchY - this.geometry.bounds.top) / this.geometry.bounds.height() * 255.0);
        if (axis > 127) {
            axis += this.tolerance;
        } else if (axis < 127) {
            axis -= this.tolerance;
        }
        if (axis < 0) {
            axis = 0;
        }
        if (axis > 255) {
            axis = 255;
        }
        return axis;
    }

    public boolean updateDirection() {
        // Starts with no direction, so the early return for the centre box leaves directionCode at
        // 0.
        this.directionIndex = this.noDirection;
        this.directionCode = this.directionCodes[this.directionIndex];
        // Coordinates are relative to the pad's top-left corner.
        int x = this.touchX - this.geometry.bounds.left;
        int y = this.touchY - this.geometry.bounds.top;
        int width = this.geometry.bounds.width();
        int height = this.geometry.bounds.height();
        int centerX = width / 2;
        int centerY = height / 2;
        // Inside the centre box no direction is reported and lastDirection keeps its old value.
        if (x >= centerX - this.centerHalfWidth && x <= centerX + this.centerHalfWidth && y >= centerY - this.centerHalfHeight && y <= centerY + this.centerHalfHeight) {
            return false;
        }
        int halfDeadWidth = this.deadZoneWidth / 2;
        int halfDeadHeight = this.deadZoneHeight / 2;
        // Inside the vertical band only up or down is chosen; exactly on the centre row nothing is
        // chosen and the horizontal test runs next.
        if (x >= centerX - halfDeadWidth && x <= centerX + halfDeadWidth) {
            if (centerY > y) {
                this.directionIndex = this.up;
            } else if (centerY < y) {
                this.directionIndex = this.down;
            }
            this.lastDirection = this.directionIndex;
            if (this.directionIndex != this.noDirection) {
                this.directionCode = this.directionCodes[this.directionIndex];
                return true;
            }
        }
        // Inside the horizontal band only left or right is chosen.
        if (y >= centerY - halfDeadHeight && y <= centerY + halfDeadHeight) {
            if (centerX > x) {
                this.directionIndex = this.left;
            } else if (centerX < x) {
                this.directionIndex = this.right;
            }
            this.lastDirection = this.directionIndex;
            if (this.directionIndex != this.noDirection) {
                this.directionCode = this.directionCodes[this.directionIndex];
                return true;
            }
        }
        // Outside both bands the quadrant decides a diagonal, e.g. a 256 px pad with touch (200,
        // 40) lies outside 96..160 on both axes and above and right of 128, giving upRight and
        // mask 144; x equal to the centre counts as right.
        if (centerY > y) {
            if (centerX > x) {
                this.directionIndex = this.upLeft;
            } else {
                this.directionIndex = this.upRight;
            }
            this.lastDirection = this.directionIndex;
            this.directionCode = this.directionCodes[this.directionIndex];
            return true;
        }
        if (centerX > x) {
            this.directionIndex = this.downLeft;
        } else {
            this.directionIndex = this.downRight;
        }
        this.lastDirection = this.directionIndex;
        this.directionCode = this.directionCodes[this.directionIndex];
        return true;
    }

    public void resetTouch() {
        // Needs geometry.bounds from setScreenSize.
        this.touchX = this.geometry.bounds.centerX();
        this.touchY = this.geometry.bounds.centerY();
    }

    public void draw() {
        if (this.geometry.bounds == null || this.geometry.bounds.isEmpty()) {
            return;
        }
        if (!this.visible) {
            return;
        }
        // The base fills the pad bounds; the stick is drawn over it.
        int baseTextureId = this.textureIds[0];
        if (baseTextureId != 0) {
            GLES11.glBindTexture(GL10.GL_TEXTURE_2D, baseTextureId);
            // glDrawTexiOES measures y from the bottom, so the top edge is converted using
            // viewHeight.
            GLES11Ext.glDrawTexiOES(this.geometry.bounds.left, (this.viewHeight - this.geometry.bounds.top) - this.geometry.bounds.height(), 0, this.geometry.bounds.width(), this.geometry.bounds.height());
        }
        int stickId = this.textureIds[1];
        if (stickId != 0) {
            // The stick size follows the geometry's buttonScale, so it scales along with the pad.
            int width = (int) (this.bounds[1].width() * this.geometry.buttonScale);
            int height = (int) (this.bounds[1].height() * this.geometry.buttonScale);
            // The stick is centred on the stored touch point, which updateTouch keeps on the pad.
            int left = touchX - (width / 2);
            int top = touchY - (height / 2);
            GLES11.glBindTexture(GL10.GL_TEXTURE_2D, stickId);
            GLES11Ext.glDrawTexiOES(left, (this.viewHeight - top) - height, 0, width, height);
        }
    }

    private Bitmap applyAlpha(Bitmap bitmap) {
        // Full alpha leaves the bitmap as is; otherwise it is redrawn onto a new ARGB_8888 bitmap
        // with a translucent Paint.
        if (this.alpha == this.fullAlpha) {
            return bitmap;
        }
        Bitmap tempBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(tempBitmap);
        Paint tempPaint = new Paint();

        Rect tempRectSrc = new Rect(0, 0, tempBitmap.getWidth(), tempBitmap.getHeight());
        Rect tempRectDest = new Rect(0, 0, tempBitmap.getWidth(), tempBitmap.getHeight());

        tempPaint.setAlpha(this.alpha);
        tempCanvas.drawBitmap(bitmap, tempRectSrc, tempRectDest, tempPaint);
        return tempBitmap;
    }

    private int createTexture(Bitmap bitmap) {
        int[] temp = new int[1];
        GLES11.glGenTextures(1, temp, 0);
        GLES11.glBindTexture(GL10.GL_TEXTURE_2D, temp[0]);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        // The negative-height crop rectangle flips the image vertically for glDrawTexiOES.
        GLES11.glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, new int[] { 0, bitmap.getHeight(), bitmap.getWidth(), -bitmap.getHeight() }, 0);
        GLES11.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLES11.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLES11.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLES11.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        // GL_REPLACE draws texels unchanged, so the baked-in alpha is what shows.
        GLES11.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
        return temp[0];
    }

    private int nextPowerOfTwo(int size) {
        // Result is at least 2; powers of two come back unchanged, e.g. 300 becomes 512.
        int n = 2;
        while (size > n) {
            n *= 2;
        }
        return n;
    }
}
