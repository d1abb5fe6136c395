/*
 * Shows emulator video frames on screen with OpenGL ES 1.1. The view is its own renderer, and it
 * redraws only when a frame is published. The emulator core fills one of two RGB565 direct
 * buffers, obtained through getFrameBuffer. requestRender then swaps the read and write indices,
 * and onDrawFrame uploads the read buffer into a texture and draws it with glDrawTexiOES at a
 * computed rect. That rect comes from saved preferences (screen size mode, per-orientation user
 * positions, VR, filter and background color) combined with the view and core frame sizes. NDS
 * adds a second sub-screen buffer and texture drawn beside the main one.
 */
package com.cyderel.retrobox.emu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.cyderel.retrobox.AdState;
import com.cyderel.retrobox.EmuDispatcher;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.console.LayoutPrefs.Orientation;
import com.cyderel.retrobox.console.LayoutPrefs.PositionData;
import com.cyderel.retrobox.console.LayoutPrefs.ScreenType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class EmulatorRenderer extends GLSurfaceView implements
                                GLSurfaceView.Renderer{
    private static String logTag = "GLESRenderer";
    /**
     * Sub-screen draw rect converted to view (top-origin) coordinates. It is recomputed by
     * updateDrawRects only for NDS. Because it is static, every instance shares it, and each
     * constructor resets it to an empty rect.
     */
    public static Rect displayRect;

    private Context context;

    private ConsoleSettings settings;
    private SharedPreferences prefs;

    /**
     * Receives the view size through layout() on every surface change.
     */
    private BatteryClockOverlay surfaceListener;
    /**
     * Source of the saved main and sub screen positions for the current orientation.
     */
    private AdState layoutManager;

    /**
     * Callbacks run from the GL thread: surface size changes, texture creation and release, and
     * overlay drawing after each frame.
     */
    private RenderHooks hooks;

    /**
     * Holds one permit. requestRender tries to take it without blocking, onDrawFrame gives it back
     * after drawing, and release() gives it back before dropping it.
     */
    private Semaphore frameSemaphore;

    private enum ScreenSize {
        DUMMY,
        NORMAL,
        FULL,
        WIDE,
        SD,
        CUSTOM,
        ORIGINAL_X1,
        ORIGINAL_X2,
        ORIGINAL_X3,
        ORIGINAL_X4
    }

    /**
     * Chosen from preference names by loadScreenSizeSetting or applyScreenSize, and decides which
     * branch of computeLayoutRect produces the draw rect.
     */
    private ScreenSize screenSize;
    /**
     * 0 selects nearest-neighbour filtering in createTextureObject, and any other value selects
     * linear. It takes effect only when textures are recreated.
     */
    private int filterMode;

    /**
     * User layout rects in view coordinates, taken from saved position data, or (-1, -1, -1, -1)
     * when nothing usable is saved. That default has zero width and height, so it counts as no
     * user layout.
     */
    private Rect mainRect;
    private Rect subRect;
    /**
     * Draw rects in GL window coordinates with a bottom-left origin, as glDrawTexiOES expects.
     * Here the top field holds the y of the rect's lower edge.
     */
    private Rect mainDrawRect;
    private Rect subDrawRect;
    // initialize at zero
    private int viewWidth;
    private int viewHeight;
    /**
     * Core frame size last seen by drawFrame, with the height halved for NDS. While it is still
     * zero, computeLayoutRect returns an empty rect.
     */
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * When true, the main frame is drawn twice side by side, once per half of the view, and the
     * NDS sub screen is not drawn.
     */
    private boolean vrEnabled;
    /**
     * Percentage of the aspect-fitted eye size used for each VR image. Defaults to 50.
     */
    private int vrSizePercent;

    /**
     * Background RGB in the 0..1 range. Set by loadLayoutSettings, which must run before
     * setupGlState reads it.
     */
    private float[] clearColor;

    /**
     * GL texture names, where 0 means none exists. createTextures returns early while mainTexture
     * is non-zero, so releaseTextures must run first to rebuild.
     */
    private int mainTexture;
    private int subTexture;
    /**
     * Double buffers: the core writes into index writeIndex while drawFrame uploads from index
     * readIndex.
     */
    private ByteBuffer[] frameBuffers;
    private ByteBuffer[] subFrameBuffers;
    private int readIndex;
    private int writeIndex;

    /**
     * Side length of the square texture storage. glTexSubImage2D writes each frame at the texture
     * origin, so a frame must fit inside it.
     */
    private int textureSize;
    private ByteBuffer mainTextureData;
    private ByteBuffer subTextureData;

    /**
     * Configures the GL surface, allocates the frame and texture buffers from the dispatcher's
     * maximum size and the console's image size, then inserts itself into screenSurface and loads
     * the layout preferences.
     */
    public EmulatorRenderer(Context context, FrameLayout screenSurface, RenderHooks hooks, BatteryClockOverlay overlay) {
        super(context);

        this.context = context;
        surfaceListener = overlay;

        // OpenGL ES 1.x
        setEGLContextClientVersion(1);
        // The client version must be set before setRenderer, and setRenderMode is only allowed
        // after it.
        setRenderer(this);
        // Frames are drawn only on requestRender, that is, once per published emulator frame.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // for resume
        setPreserveEGLContextOnPause(true);
        setVisibility(View.VISIBLE);
        setFocusableInTouchMode(true);

        layoutManager = new AdState(context);
        settings = new ConsoleSettings(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        this.hooks = hooks;
        // semaphore to wait for surface render
        frameSemaphore = new Semaphore(1);

        // init local variables
        screenSize = ScreenSize.NORMAL;
        mainRect = new Rect();
        subRect = new Rect();
        mainDrawRect = new Rect();
        subDrawRect = new Rect();
        displayRect = new Rect();
        viewHeight = 0;
        viewWidth = 0;
        bitmapHeight = 0;
        bitmapWidth = 0;
        mainTexture = 0;
        subTexture = 0;

        // Needs prefs, which is assigned just above.
        loadVrSettings();

        int maxWidth = EmuDispatcher.getMaxWidth();
        int maxHeight = EmuDispatcher.getMaxHeight();

        frameBuffers = new ByteBuffer[2];
        for(int n = 0; n < frameBuffers.length; n++){
            // Two bytes per RGB565 pixel, so a maximum of 256 by 192 gives 98304 bytes per buffer.
            frameBuffers[n] = ByteBuffer.allocateDirect(2*maxWidth*maxHeight);
            frameBuffers[n].order(ByteOrder.nativeOrder());
        }

        // only for NDS
        if(settings.isCurrentConsole("NDS")) {
            subFrameBuffers = new ByteBuffer[2];
            for (int n = 0; n < subFrameBuffers.length; n++) {
                // Half the maximum height, matching drawFrame, which halves the core height for
                // NDS. For example, 256 by 384 gives 192 * 256 * 2 = 98304 bytes.
                subFrameBuffers[n] = ByteBuffer.allocateDirect(maxHeight / 2 * maxWidth * 2);
                subFrameBuffers[n].order(ByteOrder.nativeOrder());
            }
        }
        readIndex = 0;
        writeIndex = 0;

        textureSize = settings.getMaxImageSize();
        try {
            // Two bytes per texel at textureSize squared. If this allocation fails, the error is
            // printed and the field stays null.
            mainTextureData = ByteBuffer.allocateDirect(2 * textureSize * textureSize); // 565 format
            mainTextureData.order(ByteOrder.nativeOrder());

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        }

        if(settings.isCurrentConsole("NDS")) {
            try {
                subTextureData = ByteBuffer.allocateDirect(2 * textureSize * textureSize); // 565 format
                subTextureData.order(ByteOrder.nativeOrder());

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                System.gc();
            }
        }

        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Index 0 places the surface below the other children of screenSurface.
        screenSurface.addView(this, 0);

        // Loads filterMode, screenSize, user rects and clearColor, which surface callbacks and
        // setupGlState read.
        loadLayoutSettings();
    }

    @Override
    public void requestRender() {

        // take the frame semaphore if it is free
        if(frameSemaphore != null) {
            // Does not block. If the permit is already taken because the previous frame has not
            // been drawn, publishing continues anyway.
            frameSemaphore.tryAcquire();
        }
        // flip buffer
        readIndex = writeIndex;
        // The buffer just written becomes the read buffer and writing moves to the other one. With
        // writeIndex 0, the result is readIndex 0 and writeIndex 1.
        writeIndex = (readIndex + 1) % 2;

        super.requestRender();
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Uploads and draws the buffer at readIndex.
        drawFrame();
        // release semaphore
        if(frameSemaphore != null) {
            frameSemaphore.release();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Old texture names from a previous context are cleared first so that createTextures'
        // early return on a non-zero mainTexture does not skip the rebuild.
        releaseTextures();
        createTextures();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;

        Log.d(logTag, "surfaceChanged width = " + viewWidth + ", height = " +  viewHeight);
        Log.d(logTag, "core width = " + bitmapWidth + ", height = " + bitmapHeight);

        loadLayoutSettings();
        updateDrawRects();

        hooks.onSurfaceSizeChanged(viewWidth, viewHeight);
        surfaceListener.layout(viewWidth, viewHeight);

        setupGlState();
   }

    /**
     * Returns the buffer the core should fill next. Calling requestRender afterwards publishes it
     * for drawing. Sub buffers exist only for NDS.
     */
    public ByteBuffer getFrameBuffer(boolean isSub) {
        if(isSub == false) {
            return frameBuffers[writeIndex];
        }else{
            return subFrameBuffers[writeIndex];
        }
    }

    /**
     * Copies the last published frame into a new RGB565 bitmap at the dispatcher's maximum size.
     * Returns null when that size is not positive or allocation runs out of memory.
     */
    public Bitmap getBitmap() {
        int maxWidth = EmuDispatcher.getMaxWidth();
        int maxHeight = EmuDispatcher.getMaxHeight();

        if (maxWidth > 0 && maxHeight > 0){
            try {
                Bitmap bitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.RGB_565);

                EmuDispatcher.getBitmapFromTexture(bitmap, frameBuffers[readIndex]);
                return bitmap;

            } catch(OutOfMemoryError e) {
                System.gc();
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * @param write if true, write a setting
     */
    public void setScreenSize( String sizeName, boolean write){
        // update settings
        if(write) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            // Same key that loadScreenSizeSetting reads.
            prefsEditor.putString(settings.appendConsoleSuffix("key_list_settings_layout_screen_size"), sizeName);
            prefsEditor.apply();
            loadScreenSizeSetting();

        // apply without updating the setting value
        }else{
            applyScreenSize(sizeName);
        }

        // update draw rects
        updateDrawRects();
    }

    /**
     * Rereads only the screen size preference. User rects, VR, filter and background color keep
     * their loaded values.
     */
    public void reloadLayout(){
        loadScreenSizeSetting();
        updateDrawRects();
    }

    /**
     * Gives back a permit and drops the semaphore, the frame buffers and the texture data. Once
     * frameBuffers is null, drawFrame returns without drawing. GL textures are not deleted here.
     */
    public void release() {
        if(frameSemaphore != null) {
            frameSemaphore.release();
        }
        frameSemaphore = null;
        frameBuffers = null;
        subFrameBuffers = null;

        mainTextureData = null;
        subTextureData = null;
    }

    /**
     * private methods
     */
    private void setupGlState(){
        // setup glViewPort
        GLES11.glViewport(0, 0, viewWidth, viewHeight);

        // Used wherever drawFrame turns blending on. The source colour is added without being
        // scaled by its alpha.
        GLES11.glBlendFunc(GLES11.GL_ONE, GLES11.GL_ONE_MINUS_SRC_ALPHA);
        GLES11.glHint(GLES11.GL_FOG_HINT, GLES11.GL_FASTEST);
        GLES11.glHint(GLES11.GL_LINE_SMOOTH_HINT, GLES11.GL_FASTEST);
        GLES11.glHint(GLES11.GL_PERSPECTIVE_CORRECTION_HINT, GLES11.GL_FASTEST);
        GLES11.glHint(GLES11.GL_POINT_SMOOTH_HINT, GLES11.GL_FASTEST);
        // Reads clearColor, so loadLayoutSettings must have run first.
        GLES11.glClearColor(clearColor[0], clearColor[1], clearColor[2], 1.0f);

        GLES11.glDisable(GLES11.GL_DEPTH_TEST);
        GLES11.glDisable(GLES11.GL_BLEND);
        GLES11.glDisable(GLES11.GL_DITHER);
        GLES11.glShadeModel(GLES11.GL_FLAT);
        GLES11.glEnable(GLES11.GL_CULL_FACE);
        GLES11.glFrontFace(GLES11.GL_CCW);

        // Recreating here applies the current filterMode and the crop for the current core size.
        releaseTextures();
        createTextures();
    }

    /**
     * glGenTexture, glTexImage2D, and glTexPrameteriv are needed
     */
    private void createTextures(){
        if(mainTexture != 0) {
            return;
        }
        GLES11.glEnable(GLES11.GL_TEXTURE_2D);
        mainTexture = createTextureObject();
        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, mainTexture);

        int width = EmuDispatcher.getWidth();
        int height = EmuDispatcher.getHeight();

        GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGB, textureSize, textureSize, 0,
                GLES11.GL_RGB, GLES11.GL_UNSIGNED_SHORT_5_6_5, mainTextureData);

        if(settings.isCurrentConsole("NDS")){
            // Each NDS texture holds one screen, which is half the core height.
            height = height / 2;
        }

        // NOTE : crop size must be specified before drawing.
        int[] textureCrop = new int[4];
        textureCrop[0] = 0;        // left
        textureCrop[1] = height;  // bottom
        textureCrop[2] = width;    // width
        textureCrop[3] = -height;  // height
        // The crop is stored on the texture currently bound, here the main one.
        GLES11.glTexParameteriv(GLES11.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_CROP_RECT_OES, textureCrop, 0);

        if(settings.isCurrentConsole("NDS")) {
            // The sub texture gets the same storage size and crop as the main texture.
            subTexture = createTextureObject();
            GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, subTexture);

            GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGB, textureSize, textureSize, 0,
                    GLES11.GL_RGB, GLES11.GL_UNSIGNED_SHORT_5_6_5, subTextureData);

            textureCrop[0] = 0;        // left
            textureCrop[1] = height;  // bottom
            textureCrop[2] = width;    // width
            textureCrop[3] = -height;  // height
            GLES11.glTexParameteriv(GLES11.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_CROP_RECT_OES, textureCrop, 0);
        }

        // Listeners are told only after every texture exists.
        hooks.onTexturesCreated();
    }

    /**
     * Generates a texture on unit 0 and leaves it bound, with the filter chosen by filterMode.
     * GL_REPLACE makes texel colours ignore the current vertex colour.
     */
    private int createTextureObject(){
        int[] texName = new int[1];

        GLES11.glGenTextures(1, texName, 0);
        GLES11.glActiveTexture(GLES11.GL_TEXTURE0);
        // Bind the texture object
        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, texName[0]);
        if (filterMode == 0) {
            // point filter
            GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_NEAREST);
            GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_NEAREST);
        } else {
            // linear filter
            GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
            GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
        }

        // Clamping avoids sampling wrapped texels at the crop edges when filtering is linear.
        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);

        GLES11.glTexEnvf(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_REPLACE);

        return texName[0];
    }

    private  void releaseTextures(){
        // Listeners are told before the textures are deleted.
        hooks.onTexturesReleased();

        if(mainTexture != 0) {
            // TEXTURE_2D is turned off only when a main texture exists, and createTextures turns
            // it back on.
            GLES11.glDisable(GLES11.GL_TEXTURE_2D);
            GLES11.glDeleteTextures(1, new int[]{mainTexture}, 0);
            mainTexture = 0;
        }
        if(subTexture != 0) {
            GLES11.glDeleteTextures(1, new int[]{subTexture}, 0);
            subTexture = 0;
        }
    }

/**
 * Even if you draw only one texture for PORTRAIT NDS, draw rect is drawn with drawTexiOES
 */
    private void drawFrame() {
        // Stops drawing after release() has dropped the buffers.
        if(frameBuffers == null) {
            return;
        }

        GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT);

        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, mainTexture);

        int width = EmuDispatcher.getWidth();
        int height = EmuDispatcher.getHeight();

        if(settings.isCurrentConsole("NDS")){
            height = height / 2;
        }
        boolean updated = false;

        // The initial zero sizes make the first frame count as a resize, which sets the crop and
        // the first non-empty draw rects.
        if((bitmapWidth != width) || (bitmapHeight != height)) {
            bitmapWidth = width;
            bitmapHeight = height;
            updated = true;

            Log.d(logTag, "resized bitmap width  = " + bitmapWidth + ", height = " + bitmapHeight);
        }

        if(updated) {
            int[] textureCrop = new int[4];
            textureCrop[0] = 0;                 // left
            textureCrop[1] = bitmapHeight;      // bottom
            textureCrop[2] = bitmapWidth;       // width
            textureCrop[3] = -bitmapHeight;     // height
            // The crop must match the new size, or part of the texture would be cut off or padded
            // on screen.
            GLES11.glTexParameteriv(GLES11.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_CROP_RECT_OES, textureCrop, 0);

            // Needed because computeLayoutRect returns an empty rect until the bitmap size is
            // known.
            updateDrawRects();
        }

        // Uploads only the core-sized region at the texture origin, reading rows packed at
        // bitmapWidth * 2 bytes from the read buffer.
        GLES11.glTexSubImage2D(GLES11.GL_TEXTURE_2D, 0, 0, 0, bitmapWidth, bitmapHeight,
                GLES11.GL_RGB, GLES11.GL_UNSIGNED_SHORT_5_6_5, frameBuffers[readIndex]);
        // Window coordinates have a bottom-left origin, and z is 0.
        GLES11Ext.glDrawTexiOES(mainDrawRect.left, mainDrawRect.top, 0, mainDrawRect.width(), mainDrawRect.height());

        if (vrEnabled) {
            // computeVrRect works on a view half as wide, so the first image sits in the left half
            // and the second one is shifted by exactly half the view.
            int eyeWidth = viewWidth / 2;
            GLES11Ext.glDrawTexiOES(mainDrawRect.left + eyeWidth, mainDrawRect.top, 0, mainDrawRect.width(), mainDrawRect.height());
        }else if(settings.isCurrentConsole("NDS") && subFrameBuffers != null){

            // enable blend for drawing sub texture
            GLES11.glEnable(GLES11.GL_BLEND);
            // Bind the texture object
            GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, subTexture);
            // Without a resize, the sub texture keeps its last crop. Both screens share
            // bitmapWidth and bitmapHeight.
            if(updated) {
                int[] textureCrop = new int[4];
                textureCrop[0] = 0;                 // left
                textureCrop[1] = bitmapHeight;      // bottom
                textureCrop[2] = bitmapWidth;       // width
                textureCrop[3] = -bitmapHeight;     // height
                GLES11.glTexParameteriv(GLES11.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_CROP_RECT_OES, textureCrop, 0);
            }
            GLES11.glTexSubImage2D(GLES11.GL_TEXTURE_2D, 0, 0, 0, bitmapWidth, bitmapHeight,
                    GLES11.GL_RGB, GLES11.GL_UNSIGNED_SHORT_5_6_5, subFrameBuffers[readIndex]);

            // Drawn after the main screen, at the rect computed for the sub screen.
            GLES11Ext.glDrawTexiOES(subDrawRect.left, subDrawRect.top, 0, subDrawRect.width(), subDrawRect.height());

            GLES11.glDisable(GLES11.GL_BLEND);
        }

        // with alpha
        GLES11.glEnable(GLES11.GL_BLEND);

        // The overlay is drawn last, so it appears above both screens, and blending is on so its
        // alpha takes effect.
        hooks.onDrawOverlay();

        GLES11.glDisable(GLES11.GL_BLEND);
    }

    /**
     * VR defaults to off at 50 percent size.
     */
    private void loadVrSettings(){
        vrEnabled = prefs.getBoolean("key_cb_vr_enable", false);
        vrSizePercent = prefs.getInt("key_int_vr_size_percent", 50);
    }

    /**
     * Reloads every layout input used by computeLayoutRect and setupGlState. Saved positions for
     * the current orientation are used only when all four fields are non-negative; otherwise the
     * -1 default marks them as unset.
     */
    private void loadLayoutSettings() {
        loadVrSettings();

        // The filter preference is stored as a string, so a non-numeric value makes parseInt
        // throw.
        filterMode = Integer.parseInt(prefs.getString("list_video_filter_mode_key", "0"));
        loadScreenSizeSetting();

        Rect defaultRect = new Rect(-1, -1, -1, -1);

        PositionData data = layoutManager.loadLayout(ScreenType.MAIN_SCREEN, getOrientation());

        if ((data.x >= 0) && (data.y >= 0) &&
                (data.right >= 0) && (data.bottom >= 0)) {
            // The saved right and bottom are used as Rect edges, not as width and height.
            mainRect.set(data.x, data.y, data.right, data.bottom);
        } else {
            mainRect.set(defaultRect);
        }

        Log.d(logTag, "user main layout x = " + mainRect.left + ", y = " + mainRect.top + ", width = " + mainRect.width() + ", height = " + mainRect.height());

        if (settings.isCurrentConsole("NDS")) {
            data = layoutManager.loadLayout(ScreenType.SUB_SCREEN, getOrientation());

            if ((data.x >= 0) && (data.y >= 0) &&
                    (data.right >= 0) && (data.bottom >= 0)) {
                subRect.set(data.x, data.y, data.right, data.bottom);
            } else {
                subRect.set(defaultRect);
            }

            Log.d(logTag, "user sub layout x = " + subRect.left + ", y = " + subRect.top + ", width = " + subRect.width() + ", height = " + subRect.height());
        }

        // get background color
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int color = pref.getInt("key_display_background_color", Color.BLACK);

        clearColor = new float[3];
        // Alpha is dropped. For example, 0xFF336699 gives 0x33 / 255 = 0.2, 0x66 / 255 = 0.4 and
        // 0x99 / 255 = 0.6.
        clearColor[0] = (float)((color & 0xFF0000) >> 16) / 255.0f;
        clearColor[1] = (float)((color & 0x00FF00) >> 8) / 255.0f;
        clearColor[2] = (float)(color & 0x0000FF) / 255.0f;
    }

    private Orientation getOrientation() {
        // Any value other than landscape, including an undefined orientation, is treated as
        // portrait.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            return Orientation.LANDSCAPE;
        else
            return Orientation.PORTRAIT;
    }

    private void loadScreenSizeSetting() {

        // An unknown name, or no stored value, maps to NORMAL. "custom" and "custom_fix" both map
        // to CUSTOM, and "vga" maps to SD (4:3). DUMMY is never chosen.
        String sizeName = prefs.getString(settings.appendConsoleSuffix("key_list_settings_layout_screen_size"), "normal");

        switch (sizeName) {
            case "full":
                screenSize = ScreenSize.FULL;
                break;
            case "wide":
                screenSize = ScreenSize.WIDE;
                break;
            case "vga":
                screenSize = ScreenSize.SD;
                break;
            case "custom":
            case "custom_fix":
                screenSize = ScreenSize.CUSTOM;
                break;
            case "originalx1":
                screenSize = ScreenSize.ORIGINAL_X1;
                break;
            case "originalx2":
                screenSize = ScreenSize.ORIGINAL_X2;
                break;
            case "originalx3":
                screenSize = ScreenSize.ORIGINAL_X3;
                break;
            case "originalx4":
                screenSize = ScreenSize.ORIGINAL_X4;
                break;
            case "normal":
            default:
                screenSize = ScreenSize.NORMAL;
                break;
        }
    }

    /**
     * Same mapping as loadScreenSizeSetting, but applied to a given name without touching prefs.
     */
    private void applyScreenSize(String sizeName){

        switch (sizeName) {
            case "full":
                screenSize = ScreenSize.FULL;
                break;
            case "wide":
                screenSize = ScreenSize.WIDE;
                break;
            case "vga":
                screenSize = ScreenSize.SD;
                break;
            case "custom":
            case "custom_fix":
                screenSize = ScreenSize.CUSTOM;
                break;
            case "originalx1":
                screenSize = ScreenSize.ORIGINAL_X1;
                break;
            case "originalx2":
                screenSize = ScreenSize.ORIGINAL_X2;
                break;
            case "originalx3":
                screenSize = ScreenSize.ORIGINAL_X3;
                break;
            case "originalx4":
                screenSize = ScreenSize.ORIGINAL_X4;
                break;
            case "normal":
            default:
                screenSize = ScreenSize.NORMAL;
                break;
        }
    }

    private void updateDrawRects(){
        mainDrawRect = computeLayoutRect(mainRect, false);

        if(settings.isCurrentConsole("NDS")){
            subDrawRect = computeLayoutRect(subRect, true);

            // input view rect for the nds sub screen
            displayRect = new Rect(subDrawRect);
            int height = displayRect.height();
            // convert from GL (bottom origin) to view (top origin) coordinates
            displayRect.bottom = viewHeight - displayRect.top;
            displayRect.top = displayRect.bottom - height;
        }
    }

    /**
     * Order of choice: an empty rect while any size is zero, then VR, then custom (only when a
     * user rect exists and fits), then full, then original x1 to x4, and otherwise the aspect
     * layout. A custom rect that does not fit falls through to the aspect layout.
     */
    private Rect computeLayoutRect(Rect userRect, boolean isSub) {
        int bW = bitmapWidth;
        int bH = bitmapHeight;
        int vW = viewWidth;
        int vH = viewHeight;
        Rect rect = new Rect();

        if ((bW == 0) || (bH == 0) || (vW == 0) || (vH == 0))
            return rect;

        if (vrEnabled)
            return computeVrRect(vW/2, vH);

        // The -1 default rect has zero width, so it never counts as a user layout.
        boolean userLayout = (userRect.width() > 0) && (userRect.height() > 0);

        // 1. check custom layout
        if ((screenSize == ScreenSize.CUSTOM) && (userLayout == true)) {
            rect = computeCustomRect(userRect, vW, vH);
            if (rect != null) {
                Log.d(logTag, "texture custom layout = " + rect);
                return rect;
            }
        }

        // 2. check full layout
        if (screenSize == ScreenSize.FULL) {
            rect = computeFullRect(vW, vH);
            if (settings.isCurrentConsole("NDS")) {
                // portrait
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // With vH 1000, both halves get height 500. Main is shifted to GL y 500..1000,
                    // which is the upper half on screen, and the sub screen keeps 0..500.
                    rect.bottom = rect.bottom / 2;// 2 split
                    if (isSub == false) {
                        int height = rect.height();
                        rect.bottom += height;
                        rect.top += height;
                    }
                } else {// left or right
                    // In landscape the main screen takes the left half and the sub screen is
                    // shifted right by that width.
                    rect.right = rect.right / 2;// 2 split
                    if (isSub == true) {
                        int width = rect.width();
                        rect.left += width;
                        rect.right += width;
                    }
                }
            }
            Log.d(logTag, "texture full layout = " + rect);
            return rect;
        }

        // 3. check original (x1~x4) layout
        if ((screenSize == ScreenSize.ORIGINAL_X1)
                || (screenSize == ScreenSize.ORIGINAL_X2)
                || (screenSize == ScreenSize.ORIGINAL_X3)
                || (screenSize == ScreenSize.ORIGINAL_X4)) {
            // Takes the original-size branch for multipliers x1 to x4.
            rect = computeOriginalRect(userRect, bW, bH, vW, vH, isSub);

            Log.d(logTag, "texture original layout = " + rect);
            return rect;
        }

        // 4. check other (custom_adjust, normal, aspect 4:3, aspect 16:9) layout
        rect = computeAspectRect(userRect, vW, vH, isSub);
        Log.d(logTag, "texture other layout = " + rect);

        return rect;
    }

    /**
     * Clamps the user size to the view and returns null when that size at the user's position
     * would extend past the view. Otherwise it flips the top into GL coordinates: with viewHeight
     * 1000, user top 100 and h 300, it gives GL y 600..900.
     */
    private Rect computeCustomRect(Rect userRect, int vW, int vH){
        Rect rect = null;

        // desired
        int w = userRect.width();
        int h = userRect.height();

        // constrain size
        if (h > vH)
            h = vH;

        if (w > vW)
            w = vW;

        // check if rect is outside of the view
        if (((userRect.left + w) > viewWidth) ||
                ((userRect.top + h) > viewHeight)) {
            return rect;
        }

        rect = new Rect();

        rect.left = userRect.left;
        rect.top = viewHeight - h - userRect.top;// bottom
        rect.right = rect.left + w;
        rect.bottom = rect.top + h;

        return rect;
    }

    private Rect computeFullRect(int vW, int vH){
        Rect rect = new Rect();

        // Callers pass viewHeight as vH, so this is 0 and the rect covers the whole view.
        rect.top = viewHeight - vH; // bottom
        rect.bottom = rect.top + vH;
        rect.left = 0;
        rect.right = vW;

        return rect;
    }

    /**
     * Scales the core size by 1 to 4, clamped to the view, and centres it on the user rect when
     * one exists and fits. Otherwise, in portrait, it centres horizontally with main on top and
     * sub directly below. In landscape it centres vertically; NDS main ends at mid-width and sub
     * starts there. A 256 by 192 frame at x2 in a 1080 by 1920 portrait view gives 512 by 384 at
     * left 284, with GL top 1536 for main and 1152 for sub.
     */
    private Rect computeOriginalRect(Rect userRect, int bW, int bH, int vW,
                                     int vH, boolean isSub) {
        Rect rect = new Rect();

        int top, left, realX, realY, multi;
        Configuration config = getResources().getConfiguration();

        multi = 1;
        if (screenSize == ScreenSize.ORIGINAL_X2)
            multi = 2;
        else if (screenSize == ScreenSize.ORIGINAL_X3)
            multi = 3;
        else if (screenSize == ScreenSize.ORIGINAL_X4)
            multi = 4;

        realX = bW*multi;
        realY = bH*multi;

        if (realX > viewWidth)
            realX = viewWidth;

        if (realY > viewHeight)
            realY = viewHeight;

        boolean userLayout = (userRect.width() > 0) && (userRect.height() > 0);

        if (userLayout == true) {
            left = userRect.centerX() - (realX / 2);
            top = userRect.centerY() - (realY / 2);
        } else {
            left = top = 0;
        }

        // check if rect is outside of the view
        boolean outsideView = (left < 0) || (top < 0) || (left + realX > viewWidth)
                || (top + realY > viewHeight);

        if ((userLayout == false) || (outsideView == true)) {

            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                left = (vW - realX) / 2;

                if (isSub == false)
                    top = 0; // top
                else
                    top = realY; // bottom
            } else {// left, right
                if (settings.isCurrentConsole("NDS"))
                    left = (vW / 2) - realX;
                else
                    left = (vW - realX) / 2;

                top = (vH - realY) / 2;
                if (isSub == true)
                    left += realX;
            }
        }

        if (top < 0)
            top = 0;

        rect.left = left;
        // Converts the top-origin offset into the GL lower edge.
        rect.top = viewHeight - realY - top; // bottom(for openGL)
        rect.right = rect.left + realX;
        rect.bottom = rect.top + realY;

        return rect;
    }

    /**
     * Fits the view to an aspect ratio: 16:9 for WIDE, 4:3 for SD, otherwise the console setting.
     * In a portrait view the width is kept and the height derived; in landscape the reverse. NDS
     * then caps one dimension to half the view. For example, a 1920 by 1080 view at 4:3 gives 1440
     * by 1080, capped to 960 wide for NDS, with main at left 0 and sub at left 960; non-NDS is
     * centred at left 240.
     */
    private Rect computeAspectRect(Rect userRect, int vW, int vH, boolean isSub) {
        Rect rect;

        int horRatio;
        int verRatio;
        int top, left, totalX2, totalY2, desiredX, desiredY;

        Configuration config = getResources().getConfiguration();

        if (screenSize == ScreenSize.WIDE) {
            horRatio = 16;
            verRatio = 9;

        } else if (screenSize == ScreenSize.SD) {
            horRatio = 4;
            verRatio = 3;

        } else {
            horRatio = settings.getAspectRatioWidth();
            verRatio = settings.getAspectRatioHeight();
        }

        if (vW < vH) {
            // For a portrait 1080 by 1920 view at 4:3, this gives 1080 * 3 / 4 = 810, so main
            // starts at top 0 and sub at top 810.
            desiredY = (vW * verRatio) / horRatio;
            desiredX = vW;
        } else {
            desiredX = (vH * horRatio) / verRatio;
            desiredY = vH;
        }

        if (settings.isCurrentConsole("NDS")) {
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                totalY2 = vH / 2;
                if (desiredY > totalY2)
                    desiredY = totalY2;
            } else {
                totalX2 = vW / 2;
                if (desiredX > totalX2)
                    desiredX = totalX2;
            }
        } else {
            if (desiredY > vH)
                desiredY = vH;

            if (desiredX > vW)
                desiredX = vW;
        }

        if (vW < vH) {
            if (isSub == false)
                top = 0;
            else
                top = desiredY; // bottom
            left = 0;
        } else {
            if (settings.isCurrentConsole("NDS")) {
                left = (vW / 2) - desiredX;
                if (isSub == true)
                    left += desiredX;
            } else
                left = (vW - desiredX) / 2;

            top = (vH - desiredY) / 2;
        }

        if (top < 0)
            top = 0;

        // Unlike the other layouts, this tests only that a saved left and top exist, not the size.
        boolean userLayout = (userRect.left != -1) && (userRect.top != -1);

        // check if rect is outside of the view
        boolean insideView = (userRect.left + desiredX <= viewWidth)
                && (userRect.top + desiredY <= viewHeight);

        // A fitting user position replaces only one axis: the top in portrait, or the left in
        // landscape. The other axis is pinned to 0.
        if ((userLayout == true) && (insideView == true)) {
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                top = userRect.top;
                left = 0;
            } else {
                top = 0;
                left = userRect.left;
            }
        }

        rect = new Rect();

        rect.left = left;
        rect.top = viewHeight - desiredY - top; // bottom(for openGL)
        rect.right = rect.left + desiredX;
        rect.bottom = rect.top + desiredY;

        return rect;
    }

    /**
     * Receives the width of one eye. It fits the aspect ratio into that eye, scales by
     * vrSizePercent and centres the result. For example, a 960 by 1080 eye at 4:3 fits to 960 by
     * 720, and at 50 percent becomes 480 by 360 at left 240 and top 360. The centring is
     * symmetric, so the top needs no conversion to GL coordinates.
     */
    private Rect computeVrRect(int vW, int vH) {
        Rect rect;

        int horRatio;
        int verRatio;

        if (screenSize == ScreenSize.WIDE) {
            horRatio = 16;
            verRatio = 9;

        } else if (screenSize == ScreenSize.SD) {
            horRatio = 4;
            verRatio = 3;

        } else {
            horRatio = settings.getAspectRatioWidth();
            verRatio = settings.getAspectRatioHeight();
        }

        int desiredX, desiredY;

        if (vW < vH) {
            desiredY = (vW * verRatio) / horRatio;
            desiredX = vW;
        } else {
            desiredX = (vH * horRatio) / verRatio;
            desiredY = vH;
        }

        // The percentage is applied in float and truncated, so 960 / 100 * 50 gives 480.
        int vrDesiredX = (int)((desiredX / 100.0f) * vrSizePercent);
        int vrDesiredY = (int)((desiredY / 100.0f) * vrSizePercent);
        int top = (vH - vrDesiredY) / 2;
        int left = (vW - vrDesiredX) / 2;

        // Clamping comes after the offsets, so above 100 percent the left or top goes negative and
        // is then pinned to 0.
        if (vrDesiredY > vH)
            vrDesiredY = vH;

        if (vrDesiredX > vW)
            vrDesiredX = vW;

        if (left < 0)
            left = 0;

        if (top < 0)
            top = 0;

        rect = new Rect();

        rect.left = left;
        rect.top = top;
        rect.right = rect.left + vrDesiredX;
        rect.bottom = rect.top + vrDesiredY;

        return rect;
    }
}
