/*
 * Draws one on-screen button with the OpenGL ES 1.1 draw-texture extension, using an up image and
 * a down image. The expected order is loadBitmaps to decode and resize the images, uploadTextures
 * on the thread that owns the GL context, setScreenSize to place the button and build its enlarged
 * touch area, then draw once per frame; deleteTextures and recycleBitmaps free the resources.
 * Callers set visible, pressed and secondaryPressed directly, and contains() hit-tests touches
 * against the enlarged area.
 */
package com.cyderel.retrobox.emu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;
import android.opengl.GLUtils;
import android.preference.PreferenceManager;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11Ext;

public class ButtonOverlay {
    /**
     * Indices into bitmaps and textureIds for the released and pressed images.
     */
    private final int stateUp = 0, stateDown = 1;
    private Context context;
    /**
     * A texture id of 0 means not uploaded; draw and deleteTextures skip such entries.
     */
    private int[] textureIds;
    private OnScreenInputLayout geometry;
    private float scale;
    private Bitmap[] bitmaps;
    /**
     * Unscaled size of the up image, set by loadBitmaps and required by setScreenSize.
     */
    private Rect bounds;
    private int[] resourceIds;
    /**
     * Used by draw to convert top-based screen coordinates to GL's bottom-based ones.
     */
    private int screenHeight;

    protected int keyCode;
    protected boolean visible;
    protected boolean active;
    protected int repeatRate;
    protected int[] repeatCounters;
    protected boolean pressed;
    protected boolean secondaryPressed;
    /**
     * Baked into the bitmaps at load time, so a new value only shows after the next loadBitmaps.
     */
    protected int alpha;
    /**
     * Stays null until setScreenSize, so contains() reports no hit before that.
     */
    private Rect hitArea;

    public ButtonOverlay(Context context, float scale, int layoutIndex, int keyCode, int resourceIdUp, int resourceIdDown) {
        this.context = context;
        this.keyCode = keyCode;
        this.bitmaps = new Bitmap[2];
        this.resourceIds = new int[2];
        this.textureIds = new int[2];
        this.resourceIds[0] = resourceIdUp;
        this.resourceIds[1] = resourceIdDown;
        this.visible = false;
        this.active = false;
        this.repeatRate = 1;
        // One repeat counter per player, -1 meaning not counting.
        this.repeatCounters = new int[]{-1,-1};
        this.alpha = 255;
        this.screenHeight = 0;
        this.bounds = null;
        this.hitArea = null;
        this.scale = scale;
        this.geometry = new OnScreenInputLayout(this.context, layoutIndex, this.scale);
    }

    public void loadBitmaps() {
        this.pressed = false;
        this.secondaryPressed = false;
        // With either resource missing no bitmaps are made, textures stay 0 and draw shows
        // nothing; bounds also stays null.
        if (this.resourceIds[0] == 0 || this.resourceIds[1] == 0) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Disables density scaling so the image decodes at its stored pixel size.
        options.inScaled = false;

        Bitmap upBitmap = BitmapFactory.decodeResource(this.context.getResources(), this.resourceIds[0], options);
        // Keeps the real image size so placement uses it, not the enlarged texture size.
        this.bounds = new Rect(0, 0, upBitmap.getWidth(), upBitmap.getHeight());
        // Rounds each side up to a power of two for the texture, e.g. 100 x 60 becomes 128 x 64.
        int width = nextPowerOfTwo(upBitmap.getWidth());
        int height = nextPowerOfTwo(upBitmap.getHeight());
        this.bitmaps[0] = Bitmap.createScaledBitmap(upBitmap, width, height, true);
        // createScaledBitmap can hand back the source when the size already matches, so the source
        // is recycled only when a new bitmap was made.
        if (this.bitmaps[0] != upBitmap) {
            upBitmap.recycle();
        }
        this.bitmaps[0] = applyAlpha(this.bitmaps[0]);

        Bitmap downBitmap = BitmapFactory.decodeResource(this.context.getResources(), this.resourceIds[1], options);
        // The down image is scaled to the up image's texture size so both states share dimensions.
        this.bitmaps[1] = Bitmap.createScaledBitmap(downBitmap, width, height, true);
        if (this.bitmaps[1] != downBitmap) {
            downBitmap.recycle();
        }
        this.bitmaps[1] = applyAlpha(this.bitmaps[1]);
    }

    public void uploadTextures() {
        // Must run where the GL context is current, since createTexture issues GL calls.
        for (int i = 0; i <= 1; i++) {
            if (this.bitmaps[i] != null) {
                this.textureIds[i] = createTexture(this.bitmaps[i]);
            }
        }
    }

    public void setScreenSize(int width, int height) {
        this.screenHeight = height;
        // The geometry gets the image size and screen size; geometry.bounds is read right after,
        // so this must come first.
        this.geometry.setViewport(this.bounds.width(), this.bounds.height(), width, height);

        // Touch area is the button bounds grown by the configured margin
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // The margin preference is a string in unscaled pixels, e.g. "10" at scale 1.5 grows each
        // side of the touch area by 15 px.
        int margin = (int) (Integer.parseInt(prefs.getString("key_list_input_button_margin", "10"))*scale);
        this.hitArea = new Rect();
        this.hitArea.set(geometry.bounds.left - margin, geometry.bounds.top - margin, geometry.bounds.right + margin, geometry.bounds.bottom + margin);
    }

    public void recycleBitmaps() {
        for (int i = 0; i <= 1; i++) {
            // There is no null check, so this needs both bitmaps from a successful loadBitmaps.
            this.bitmaps[i].recycle();
            this.bitmaps[i] = null;
        }
    }

    public void deleteTextures() {
        for (int i = 0; i <= 1; i++) {
            if (this.textureIds[i] != 0) {
                GLES11.glDeleteTextures(1, new int[] { this.textureIds[i] }, 0);
                // Reset to 0 so a second call or a later draw skips the deleted texture.
                this.textureIds[i] = 0;
            }
        }
    }

    public boolean contains(int x, int y) {
        if (this.hitArea == null) {
            return false;
        }
        return this.hitArea.contains(x, y);
    }

    public void draw() {
        // Nothing is drawn until setScreenSize has given the geometry non-empty bounds.
        if (this.geometry.bounds == null || this.geometry.bounds.isEmpty()) {
            return;
        }
        if (!this.visible) {
            return;
        }
        int textureId = 0;
        // Either press flag shows the down image.
        int state = (this.pressed | this.secondaryPressed) ? stateDown : stateUp;
        textureId = this.textureIds[state];
        if (textureId != 0) {
            GLES11.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
            // glDrawTexiOES measures y from the bottom, e.g. screen height 1080, top 900 and
            // height 100 give a y of 80.
            GLES11Ext.glDrawTexiOES(this.geometry.bounds.left, (this.screenHeight - this.geometry.bounds.top) - this.geometry.bounds.height(), 0, this.geometry.bounds.width(), this.geometry.bounds.height());
        }
    }

    private Bitmap applyAlpha(Bitmap bitmap) {
        if (this.alpha == 255) {
            return bitmap;
        }
        // Alpha is baked in by drawing the bitmap onto a fresh ARGB_8888 bitmap with a translucent
        // Paint.
        Bitmap tempBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(tempBitmap);
        Paint tempPaint = new Paint();

        Rect tempRectSrc = new Rect(0, 0, tempBitmap.getWidth(), tempBitmap.getHeight());
        Rect tempRectDest = new Rect(0, 0, tempBitmap.getWidth(), tempBitmap.getHeight());

        tempPaint.setAlpha(this.alpha);
        tempCanvas.drawBitmap(bitmap, tempRectSrc, tempRectDest, tempPaint);
        return tempBitmap;
    }

    private int nextPowerOfTwo(int size) {
        // Starts at 2, so the result is at least 2; powers of two come back unchanged, e.g. 64
        // stays 64 and 65 becomes 128.
        int n = 2;
        while (size > n) {
            n *= 2;
        }
        return n;
    }

    private int createTexture(Bitmap bitmap) {
        int[] temp = new int[1];
        GLES11.glGenTextures(1, temp, 0);
        GLES11.glBindTexture(GL10.GL_TEXTURE_2D, temp[0]);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        // The crop rectangle starts at the bottom row with a negative height, which flips the
        // image vertically for glDrawTexiOES.
        GLES11.glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, new int[] { 0, bitmap.getHeight(), bitmap.getWidth(), -bitmap.getHeight() }, 0);
        GLES11.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLES11.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLES11.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLES11.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        // GL_REPLACE draws the texels as they are, ignoring the current color, so the baked-in
        // alpha is what shows.
        GLES11.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
        return temp[0];
    }
}
