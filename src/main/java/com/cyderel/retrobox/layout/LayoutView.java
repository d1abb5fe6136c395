/*
 * Provides an on-screen editor where the user drags and resizes the virtual controller buttons,
 * the emulated screen rectangles and the battery and clock indicators, and then saves their
 * positions. applyDisplayMetrics must run first: it builds every element from the current console
 * settings and preferences, and onDraw does nothing until it has. The first draw that sees a real
 * view size places each element from its saved mapping. Touch events then select, move or resize
 * elements, with the floating zoom handle acting as the resize grip. saveLayout writes the
 * screen-size choice and every button rectangle, and asks the screen and label helpers to apply
 * their own bounds.
 */
package com.cyderel.retrobox.layout;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.epsxe.ePSXe_mk3.R;
import com.cyderel.retrobox.AdState;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.console.LayoutPrefs;
import com.cyderel.retrobox.emu.OnScreenInputLayout;

import java.util.HashMap;

public class LayoutView extends View {

    /**
     * Floating resize handle shown next to the selected element; its border being visible means a
     * resize gesture is in progress, which changes how both dragAt and releaseAt behave.
     */
    private ImageLayout zoomButton;

    /**
     * Button images keyed by the decimal string of an input code, for example "2" for start; the
     * same keys index buttonBounds and the mapping table in saveLayout.
     */
    private HashMap<String, ImageLayout> buttons;
    /**
     * Width and height of each button image as created, kept in zero-origin rects so layoutViews
     * can pass the image's own size to the position mapper.
     */
    private HashMap<String, Rect> buttonBounds;
    /**
     * Screen rectangles drawn on the canvas, keyed "MAIN" and, for NDS, "SUB"; each key has a
     * matching ScreenLayout that computes and stores its bounds.
     */
    private HashMap<String, DualTextLayout> screens;
    private HashMap<String, ScreenLayout> screenLayouts;
    /**
     * Battery and clock indicators keyed "SOC" and "TIME", paired by key with the LabelLayout
     * entries in statusViews.
     */
    private HashMap<String, TextLayout> indicators;
    private HashMap<String, LabelLayout> statusViews;

    private Paint gridPaint;
    private DisplayMetrics displayMetrics;
    private Context context;
    private ConsoleSettings settings;
    private SharedPreferences prefs;
    private AdState layoutStore;
    /**
     * Screen size mode value from the preference list; "custom" and "custom_fix" are the modes
     * that allow the screen to be resized with the zoom handle.
     */
    private String screenSize;
    /**
     * Position of the previous touch event, used to turn each move event into a pixel delta.
     */
    private int lastX;
    private int lastY;
    /**
     * Button scale kept as the string stored in preferences and parsed as a float only when laying
     * out.
     */
    private String buttonSize;
    /**
     * Zero means the size is not yet known; updateViewSize fills in both dimensions from the first
     * draw that has them.
     */
    private int viewWidth;
    private int viewHeight;

    public LayoutView(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
        this.layoutStore = new AdState(context);
        this.settings = new ConsoleSettings(context);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.gridPaint = new Paint();
        this.gridPaint.setColor(Color.DKGRAY);
        this.gridPaint.setAlpha(0x60);
        // Left at zero so that the first onDraw triggers layoutViews.
        viewWidth = 0;
        viewHeight = 0;
    }

    /**
     * Entry point that must run before the view can draw or handle touches, because it creates all
     * of the maps that the other methods use.
     */
    public void applyDisplayMetrics(DisplayMetrics dm) {
        displayMetrics = dm;
        initViews();
        // The preference key gets a per-console suffix, so each console remembers its own screen
        // size, and "normal" is used when nothing is stored.
        setScreenSize(prefs.getString(settings.appendConsoleSuffix("key_list_settings_layout_screen_size"), "normal"));
    }

    /**
     * Requires initViews to have run, because updateScreenLabels reads the "MAIN" entry of screens
     * without a null check.
     */
    public void setScreenSize(String name) {
        screenSize = name;
        applyScreenSizes();
        updateScreenLabels();
        invalidate();
    }

    public String getScreenSize() {
        return screenSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Until applyDisplayMetrics has built the elements there is nothing to draw, so the method
        // returns early.
        if (buttons == null || zoomButton == null || indicators == null || screens == null) {
            return;
        }
        // Sizes and positions are computed lazily here, because getWidth and getHeight are only
        // meaningful once the view has been measured.
        updateViewSize();
        drawGrid(canvas);
        // Draw order sets the stacking: grid, then buttons, then screens, then the zoom handle,
        // then the indicators on top.
        for (String key : buttons.keySet()) {
            buttons.get(key).draw(canvas);
        }
        for (String key : screens.keySet()) {
            screens.get(key).draw(canvas);
        }
        zoomButton.draw(canvas);
        for (String key : indicators.keySet()) {
            indicators.get(key).draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction is not masked, so multi-touch pointer actions match no case and only update
        // the last position.
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.pressAt(x, y);
                break;
            case MotionEvent.ACTION_UP:
                this.releaseAt(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                this.dragAt(x, y);
                break;
        }
        // The position is recorded after dispatch, so the next move computes its delta from this
        // event.
        lastX = x;
        lastY = y;
        // Returning true keeps the view receiving the move and up events of the gesture.
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Recycles the button and zoom images and clears the text elements, but keeps the maps
     * themselves.
     */
    public void resetButtons() {
        if (buttons != null) {
            for (String key : buttons.keySet()) {
                buttons.get(key).recycle();
            }
        }
        if (screens != null) {
            for (String key : screens.keySet()) {
                DualTextLayout text = screens.get(key);
                text.clear();
            }
        }
        if (zoomButton != null) {
            zoomButton.recycle();
        }
        if (indicators != null) {
            for (String key : indicators.keySet()) {
                TextLayout text = indicators.get(key);
                text.clear();
            }
        }
    }

    /**
     * The screen size is saved with apply, which writes asynchronously; the button rectangles go
     * through layoutStore as pixel bounds together with the current orientation and view height.
     */
    public void saveLayout() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(settings.appendConsoleSuffix("key_list_settings_layout_screen_size"), screenSize);
        edit.apply();
        // Translates each button key back to its layout type; every key that initViews can put
        // into buttons has an entry here.
        HashMap<String, LayoutPrefs.ScreenType> driverKeyMapping = new HashMap<>();
        driverKeyMapping.put(String.valueOf(0), LayoutPrefs.ScreenType.INPUT_A);
        driverKeyMapping.put(String.valueOf(1), LayoutPrefs.ScreenType.INPUT_B);
        driverKeyMapping.put(String.valueOf(24), LayoutPrefs.ScreenType.INPUT_C);
        driverKeyMapping.put(String.valueOf(2), LayoutPrefs.ScreenType.INPUT_START);
        driverKeyMapping.put(String.valueOf(3), LayoutPrefs.ScreenType.INPUT_SELECT);
        driverKeyMapping.put(String.valueOf(12), LayoutPrefs.ScreenType.INPUT_X);
        driverKeyMapping.put(String.valueOf(13), LayoutPrefs.ScreenType.INPUT_Y);
        driverKeyMapping.put(String.valueOf(25), LayoutPrefs.ScreenType.INPUT_Z);
        driverKeyMapping.put(String.valueOf(14), LayoutPrefs.ScreenType.INPUT_L);
        driverKeyMapping.put(String.valueOf(15), LayoutPrefs.ScreenType.INPUT_R);
        driverKeyMapping.put(String.valueOf(26), LayoutPrefs.ScreenType.INPUT_L2);
        driverKeyMapping.put(String.valueOf(27), LayoutPrefs.ScreenType.INPUT_R2);
        driverKeyMapping.put(String.valueOf(29), LayoutPrefs.ScreenType.INPUT_L3);
        driverKeyMapping.put(String.valueOf(30), LayoutPrefs.ScreenType.INPUT_R3);
        driverKeyMapping.put(String.valueOf(16), LayoutPrefs.ScreenType.INPUT_ARROW_KEY);
        driverKeyMapping.put(String.valueOf(17), LayoutPrefs.ScreenType.INPUT_ARROW_KEY_Y);
        driverKeyMapping.put(String.valueOf(28), LayoutPrefs.ScreenType.INPUT_AB);
        driverKeyMapping.put(String.valueOf(31), LayoutPrefs.ScreenType.INPUT_MIC);
        driverKeyMapping.put(String.valueOf(32), LayoutPrefs.ScreenType.INPUT_ANALOG_STICK_L);
        driverKeyMapping.put(String.valueOf(33), LayoutPrefs.ScreenType.INPUT_ANALOG_STICK_R);
        driverKeyMapping.put(String.valueOf(34), LayoutPrefs.ScreenType.INPUT_C1);
        driverKeyMapping.put(String.valueOf(35), LayoutPrefs.ScreenType.INPUT_C2);
        driverKeyMapping.put(String.valueOf(36), LayoutPrefs.ScreenType.INPUT_C3);
        driverKeyMapping.put(String.valueOf(37), LayoutPrefs.ScreenType.INPUT_C4);
        driverKeyMapping.put(String.valueOf(38), LayoutPrefs.ScreenType.INPUT_Z_TRIGGER);
        driverKeyMapping.put(String.valueOf(39), LayoutPrefs.ScreenType.INPUT_MACRO);
        driverKeyMapping.put(String.valueOf(23), LayoutPrefs.ScreenType.INPUT_OPTION_MENU);
        driverKeyMapping.put(String.valueOf(21), LayoutPrefs.ScreenType.INPUT_OPTION_SPEEDY_PLAY);
        for (String key : buttons.keySet()) {
            LayoutPrefs.ScreenType name = driverKeyMapping.get(key);
            Rect b = buttons.get(key).getBounds();
            // The rectangle is stored as absolute pixels, so the same layout is kept separately
            // per orientation through getOrientation.
            layoutStore.saveLayout(name, getOrientation(), viewHeight, b.left, b.top, b.right, b.bottom);
        }
        // Screen and indicator helpers hold their own bounds, which dragAt keeps in step with what
        // is drawn, so they persist themselves.
        for (String key : screenLayouts.keySet()) {
            ScreenLayout layout = screenLayouts.get(key);
            layout.apply();
        }
        for (String key : statusViews.keySet()) {
            LabelLayout layout = statusViews.get(key);
            layout.apply();
        }
    }

    /**
     * Rebuilds every element from scratch, using console capabilities and preferences to decide
     * which buttons exist, so each call discards any unsaved positions.
     */
    private void initViews() {
        zoomButton = new ImageLayout(context, R.drawable.ic_btn_zoom);
        indicators = new HashMap<>();
        statusViews = new HashMap<>();

        TextLayout batteryIndicator = new TextLayout("battery", displayMetrics.density);
        // Indicators are still created when disabled, only hidden, so that their layout entries
        // stay available.
        batteryIndicator.setHidden(!prefs.getBoolean("checkbox_show_screen_battery_soc", false));
        indicators.put("SOC", batteryIndicator);
        // The label helper shares the indicator's text paint, so it measures the text with the
        // same font that is drawn.
        statusViews.put("SOC", new LabelLayout(context, LayoutPrefs.ScreenType.SOC, displayMetrics.density, "battery", batteryIndicator.getTextPaint()));

        TextLayout clockIndicator = new TextLayout("clock", displayMetrics.density);
        clockIndicator.setHidden(!prefs.getBoolean("checkbox_show_screen_time", false));
        indicators.put("TIME", clockIndicator);
        statusViews.put("TIME", new LabelLayout(context, LayoutPrefs.ScreenType.TIME, displayMetrics.density, "clock", clockIndicator.getTextPaint()));

        screens = new HashMap<>();
        screenLayouts = new HashMap<>();
        String topScreenTitle = context.getString(R.string.settings_layout_main_screen);
        // For NDS the main screen is titled as the upper screen and a second "SUB" screen is added
        // below.
        if (settings.isCurrentConsole("NDS")) {
            topScreenTitle = context.getString(R.string.settings_layout_upper_screen);
        }
        DualTextLayout text = new DualTextLayout(topScreenTitle, displayMetrics.density, false);
        screens.put("MAIN", text);
        screenLayouts.put("MAIN", new ScreenLayout(context, LayoutPrefs.ScreenType.MAIN_SCREEN));
        if (settings.isCurrentConsole("NDS")) {
            text = new DualTextLayout(context.getString(R.string.settings_layout_bottom_screen), displayMetrics.density, true);
            screens.put("SUB", text);
            screenLayouts.put("SUB", new ScreenLayout(context, LayoutPrefs.ScreenType.SUB_SCREEN));
        }

        buttons = new HashMap<>();
        buttons.put(String.valueOf(2), new ImageLayout(context, R.drawable.input_btn_start));
        buttons.put(String.valueOf(16), new ImageLayout(context, R.drawable.input_btn_dpad));

        // The combined AB button appears unless this preference is turned off, since it defaults
        // to true.
        if (prefs.getBoolean("checkbox_input_ab_detect_key", true)) {
            buttons.put(String.valueOf(28), new ImageLayout(context, settings.getButtonIcon(28, false)));
        }

        if (settings.hasSelectButton()) {
            buttons.put(String.valueOf(3), new ImageLayout(context, R.drawable.input_btn_select));
        }

        // Only WSC gets a second directional pad, keyed 17, which maps to the Y arrow-key layout
        // type.
        if (settings.isCurrentConsole("WSC")) {
            buttons.put(String.valueOf(17), new ImageLayout(context, R.drawable.input_btn_dpad));
        }

        buttons.put(String.valueOf(0), new ImageLayout(context, settings.getButtonIcon(0, false)));
        buttons.put(String.valueOf(1), new ImageLayout(context, settings.getButtonIcon(1, false)));

        if (settings.hasXYButtons()) {
            buttons.put(String.valueOf(12), new ImageLayout(context, settings.getButtonIcon(12, false)));
            buttons.put(String.valueOf(13), new ImageLayout(context, settings.getButtonIcon(13, false)));
        }

        if (settings.hasLRButtons()) {
            buttons.put(String.valueOf(14), new ImageLayout(context, settings.getButtonIcon(14, false)));
            buttons.put(String.valueOf(15), new ImageLayout(context, settings.getButtonIcon(15, false)));
        }

        if (settings.isMegaDrive()) {
            buttons.put(String.valueOf(24), new ImageLayout(context, R.drawable.input_btn_c));
            buttons.put(String.valueOf(25), new ImageLayout(context, R.drawable.input_btn_z));
        }

        if (settings.isCurrentConsole("N64")) {
            buttons.put(String.valueOf(34), new ImageLayout(context, R.drawable.input_btn_c1));
            buttons.put(String.valueOf(35), new ImageLayout(context, R.drawable.input_btn_c2));
            buttons.put(String.valueOf(36), new ImageLayout(context, R.drawable.input_btn_c3));
            buttons.put(String.valueOf(37), new ImageLayout(context, R.drawable.input_btn_c4));
            buttons.put(String.valueOf(38), new ImageLayout(context, R.drawable.input_btn_z_trigger));
        }

        if (settings.hasAnalogStick()) {
            boolean isAdded;
            // The left analog stick is optional on PSX (off by default) and on PSP (on by
            // default), and is always present on other consoles that report one.
            if (settings.isCurrentConsole("PSX")) {
                isAdded = prefs.getBoolean("key_checkbox_input_analog_stick_l_psx", false);
            }
            else if (settings.isCurrentConsole("PSP")) {
                isAdded = prefs.getBoolean("key_checkbox_input_analog_stick_l_psp", true);
            }
            else {
                isAdded = true;
            }
            if (isAdded) {
                buttons.put(String.valueOf(32), new ImageLayout(context, R.drawable.input_btn_stick_bg));
            }
        }

        if (settings.isCurrentConsole("PSX") && prefs.getBoolean("key_checkbox_input_analog_stick_r_psx", false)) {
            buttons.put(String.valueOf(33), new ImageLayout(context, R.drawable.input_btn_stick_bg));
        }

        if (settings.isCurrentConsole("PSX")) {
            buttons.put(String.valueOf(26), new ImageLayout(context, R.drawable.input_btn_l2));
            buttons.put(String.valueOf(27), new ImageLayout(context, R.drawable.input_btn_r2));
        }

        if (settings.isCurrentConsole("PSX") && prefs.getBoolean("key_checkbox_input_l3r3_psx", false)) {
            buttons.put(String.valueOf(29), new ImageLayout(context, R.drawable.input_btn_l3));
            buttons.put(String.valueOf(30), new ImageLayout(context, R.drawable.input_btn_r3));
        }

        if (settings.isCurrentConsole("NES") && prefs.getBoolean("key_checkbox_core_enable_mic_nes", false)) {
            buttons.put(String.valueOf(31), new ImageLayout(context, R.drawable.input_btn_mic));
        }

        if (prefs.getBoolean(settings.appendConsoleSuffix("key_checkbox_input_enable_macro"), false)) {
            buttons.put(String.valueOf(39), new ImageLayout(context, R.drawable.input_btn_macro));
        }

        if (prefs.getBoolean("checkbox_show_game_menu", true)) {
            buttons.put(String.valueOf(23), new ImageLayout(context, R.drawable.ic_menu));
        }

        if (prefs.getBoolean("key_checkbox_show_fast_forward", true)) {
            buttons.put(String.valueOf(21), new ImageLayout(context, R.drawable.btn_fast_forward));
        }

        // The stored alpha is a percentage scaled to 0–255; for example 60 gives (int)(0.6 * 255)
        // = 153. Values above 100 are clamped to 255, and negative values are not clamped.
        int alpha = (int) ((prefs.getInt("pref_vpad_alpha_key", 100) / 100.0f) * 255);
        if (alpha > 255) {
            alpha = 255;
        }
        for (String key : buttons.keySet()) {
            buttons.get(key).setAlpha(alpha);
        }

        // The button size must be loaded before layoutViews runs, because layoutViews parses it.
        loadButtonSize();
        buttonBounds = new HashMap<>();
        for (String key : buttons.keySet()) {
            ImageLayout image = buttons.get(key);
            Rect bounds = new Rect();
            // Only the size of the image as created is kept; the origin is zero because the mapper
            // decides the position.
            bounds.set(0, 0, image.getBounds().width(), image.getBounds().height());
            buttonBounds.put(key, bounds);
        }
    }

    /**
     * The size preference is chosen per orientation and per console and defaults to "1"; the
     * orientation is read now, so a later rotation only takes effect after a rebuild.
     */
    private void loadButtonSize() {
        String key = "key_list_settings_layout_button_size_";
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            key += "portrait";
        }
        else {
            key += "landscape";
        }
        buttonSize = prefs.getString(settings.appendConsoleSuffix(key), "1");
    }

    /**
     * Any orientation that is not landscape, including undefined, is saved as portrait.
     */
    private LayoutPrefs.Orientation getOrientation() {
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            return LayoutPrefs.Orientation.PORTRAIT;
        }
        return LayoutPrefs.Orientation.LANDSCAPE;
    }

    /**
     * Each dimension is captured only while it is still zero, so layout happens once per instance;
     * if the view reports zero, the next draw tries again.
     */
    private void updateViewSize() {
        boolean resizeDone = false;
        if (viewWidth == 0) {
            viewWidth = getWidth();
            resizeDone = true;
        }
        if (viewHeight == 0) {
            viewHeight = getHeight();
            resizeDone = true;
        }
        if (resizeDone) {
            layoutViews();
        }
    }

    /**
     * Places every element for the current view size: buttons from their saved or default mapping,
     * and screens and indicators from their helpers.
     */
    private void layoutViews() {
        for (String key : buttons.keySet()) {
            // The button scale is multiplied by the display density; for example "1.5" on a
            // density of 2.0 gives 3.0.
            float size = Float.valueOf(buttonSize) * displayMetrics.density;
            ImageLayout button = buttons.get(key);
            // The mapper works from the input code as an integer plus the image's own size and the
            // viewport, and returns absolute pixel bounds.
            OnScreenInputLayout mapper = new OnScreenInputLayout(context, Integer.valueOf(key), size);
            mapper.setViewport(buttonBounds.get(key).width(), buttonBounds.get(key).height(), viewWidth, viewHeight);
            LayoutPrefs.PositionData pos = mapper.getMapping();
            button.setBounds(pos.x, pos.y, pos.right, pos.bottom);
        }
        // Any earlier selection handle is hidden, because its position would not match the new
        // layout.
        hideZoomButton();
        for (String key : screens.keySet()) {
            DualTextLayout screen = screens.get(key);
            ScreenLayout logic = screenLayouts.get(key);
            logic.setScreenSize(viewWidth, viewHeight);
            logic.refresh();
            Rect bounds = logic.getBounds();
            screen.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
        for (String key : indicators.keySet()) {
            TextLayout indicator = indicators.get(key);
            LabelLayout mapper = statusViews.get(key);
            mapper.setScreenSize(viewWidth, viewHeight);
            mapper.refresh();
            Rect bounds = mapper.getBounds();
            indicator.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
    }

    /**
     * Hit-tests in priority order, buttons then screens then indicators, and selects the first
     * button or screen hit; touching the zoom handle keeps the current selection and starts a
     * resize.
     */
    private void pressAt(int x, int y) {
        if (zoomButton.getBounds().contains(x, y)) {
            zoomButton.setBorderVisible(true);
            return;
        }
        // Clearing runs only after the zoom-handle check; otherwise starting a resize would
        // deselect the element being resized.
        clearSelection();
        for (String key : buttons.keySet()) {
            ImageLayout button = buttons.get(key);
            Rect r = button.getBounds();
            if (r.contains(x, y)) {
                button.setBorderVisible(true);
                positionZoomButton(r);
                invalidate();
                return;
            }
        }
        for (String key : screens.keySet()) {
            DualTextLayout text = screens.get(key);
            Rect r = text.getBounds();
            if (r.contains(x, y)) {
                text.setBorderVisible(true);
                // The handle is offered for screens only in the custom modes, since other modes
                // fix the screen size.
                if (this.screenSize.equals("custom") || this.screenSize.equals("custom_fix")) {
                    positionZoomButton(r);
                }
                invalidate();
                return;
            }
        }
        // The indicator loop does not stop at the first hit, so overlapping indicators can all be
        // selected at once.
        for (String key : indicators.keySet()) {
            TextLayout indicator = indicators.get(key);
            Rect bounds = indicator.getBounds();
            if (bounds.contains(x, y)) {
                indicator.setBorderVisible(true);
            }
        }
        invalidate();
    }

    private void clearSelection() {
        hideZoomButton();
        for (String key : buttons.keySet()) {
            buttons.get(key).setBorderVisible(false);
        }
        for (String key : screens.keySet()) {
            screens.get(key).setBorderVisible(false);
        }
        for (String key : indicators.keySet()) {
            indicators.get(key).setBorderVisible(false);
        }
    }

    private void dragAt(int x, int y) {
        boolean performInvalidate = false;
        // The handle is active only when pressAt found the touch on it; the resize then proceeds
        // only while the finger stays inside the handle's current bounds.
        if (zoomButton.isBorderVisible()) {
            // Dragging the zoom handle resizes the first selected button and the first selected screen
            if (zoomButton.getBounds().contains(x, y)) {
                for (String key : buttons.keySet()) {
                    ImageLayout button = buttons.get(key);
                    if (button.isBorderVisible()) {
                        Rect r = button.getBounds();
                        int delta = x - lastX;
                        int left = r.left;
                        int top = r.top;
                        boolean outOfViewport = true;
                        // Width and height grow by the same horizontal movement
                        int right = r.width() + left + delta;
                        int bottom = r.height() + top + delta;
                        // The grown rectangle must fit strictly inside the view; if it does not,
                        // the step is dropped, not clamped.
                        if (left >= 0 && top >= 0 && right < viewWidth && bottom < viewHeight) {
                            outOfViewport = false;
                        }
                        if (!outOfViewport) {
                            button.setBounds(left, top, right, bottom);
                            // The handle is placed from r, the button's bounds read before this
                            // step's resize.
                            positionZoomButton(r);
                            performInvalidate = true;
                        }
                        break;
                    }
                }
                // Screens are checked after buttons, so one gesture can resize both a selected
                // button and a selected screen.
                for (String key : screens.keySet()) {
                    DualTextLayout screen = screens.get(key);
                    if (screen.isBorderVisible()) {
                        Rect r = screen.getBounds();
                        int left = r.left;
                        int right = r.width() + left + (x - lastX);
                        int top;
                        int bottom;
                        // In "custom" mode the top edge follows vertical movement while the bottom
                        // stays fixed, so moving the finger up makes the screen taller.
                        if (this.screenSize.equals("custom")) {
                            top = r.top + (y - lastY);
                            bottom = r.bottom;
                        }
                        else {
                            // Height follows the console's screen aspect ratio
                            top = r.top;
                            // Integer math, for example a 640-pixel width with a 4:3 ratio gives a
                            // height of 640 * 3 / 4 = 480.
                            bottom = (right - left) * settings.getAspectRatioHeight() / settings.getAspectRatioWidth() + top;
                        }
                        boolean outOfViewport = true;
                        // Unlike buttons, screens may touch the right and bottom edges of the
                        // view.
                        if (left >= 0 && top >= 0 && right <= viewWidth && bottom <= viewHeight) {
                            outOfViewport = false;
                        }
                        if (!outOfViewport) {
                            screen.setBounds(left, top, right, bottom);
                            // The ScreenLayout is updated as well, so that saveLayout applies the
                            // bounds the user sees.
                            screenLayouts.get(key).setBounds(left, top, right, bottom);
                            positionZoomButton(r);
                            performInvalidate = true;
                        }
                        break;
                    }
                }
            }
        }
        else {
            // Moves the first selected button under the finger by the delta since the last event;
            // any button checked before it that is not selected or not under the finger is
            // deselected on the way.
            for (String key : buttons.keySet()) {
                ImageLayout button = buttons.get(key);
                Rect r = button.getBounds();
                if (button.isBorderVisible() && r.contains(x, y)) {
                    int left = r.left + (x - lastX);
                    int top = r.top + (y - lastY);
                    boolean outOfViewport = true;
                    int right = left + r.width();
                    int bottom = top + r.height();
                    // A move that would leave the view is ignored entirely, so a button can stop a
                    // few pixels short of an edge when the finger moves fast.
                    if (left >= 0 && top >= 0 && right < viewWidth && bottom < viewHeight) {
                        outOfViewport = false;
                    }
                    if (!outOfViewport) {
                        button.setBounds(left, top, right, bottom);
                        positionZoomButton(button.getBounds());
                        performInvalidate = true;
                    }
                    // The loop stops at the first match, so buttons after it in the map keep their
                    // selection state.
                    break;
                }
                else {
                    button.setBorderVisible(false);
                }
            }
            for (String key : screens.keySet()) {
                DualTextLayout screen = screens.get(key);
                Rect r = screen.getBounds();
                if (screen.isBorderVisible() && r.contains(x, y)) {
                    int left = r.left + (x - lastX);
                    int top = r.top + (y - lastY);
                    int right = left + r.width();
                    int bottom = top + r.height();
                    // Screens are clamped to the view instead of rejecting the move
                    if (top < 0) {
                        top = 0;
                        bottom = top + r.height();
                    }
                    // Each overflow is corrected by shifting the rectangle back, so its size is
                    // preserved; a screen larger than the view ends up with left or top below
                    // zero.
                    if (bottom > viewHeight) {
                        bottom = viewHeight;
                        top = bottom - r.height();
                    }
                    if (left < 0) {
                        left = 0;
                        right = left + r.width();
                    }
                    if (right > viewWidth) {
                        right = viewWidth;
                        left = right - r.width();
                    }
                    screen.setBounds(left, top, right, bottom);
                    screenLayouts.get(key).setBounds(left, top, right, bottom);
                    // The handle follows the moved screen only in the custom modes, matching
                    // pressAt.
                    if (this.screenSize.equals("custom") || this.screenSize.equals("custom_fix")) {
                        positionZoomButton(screen.getBounds());
                    }
                    performInvalidate = true;
                    break;
                }
                else {
                    screen.setBorderVisible(false);
                }
            }
            for (String key : indicators.keySet()) {
                TextLayout indicator = indicators.get(key);
                // Dragging acts on the selected indicator under the finger; the others lose their
                // selection.
                if (indicator.isBorderVisible() && indicator.getBounds().contains(x, y)) {
                    Rect r = indicator.getBounds();
                    int left = r.left + (x - lastX);
                    int top = r.top + (y - lastY);
                    boolean outOfViewport = true;
                    int right = left + r.width();
                    int bottom = top + r.height();
                    if (left >= 0 && top >= 0 && right < viewWidth && bottom < viewHeight) {
                        outOfViewport = false;
                    }
                    if (!outOfViewport) {
                        indicator.setBounds(left, top, right, bottom);
                        // The label helper's bounds are kept in step with the indicator so that
                        // saving keeps the new place.
                        statusViews.get(key).setBounds(left, top, right, bottom);
                        performInvalidate = true;
                    }
                }
                else {
                    indicator.setBorderVisible(false);
                }
            }
        }
        if (performInvalidate) {
            invalidate();
        }
    }

    /**
     * While a resize is in progress the selection is left unchanged; otherwise only elements still
     * under the lift point stay selected.
     */
    private void releaseAt(int x, int y) {
        if (zoomButton.isBorderVisible()) {
            return;
        }
        for (String key : buttons.keySet()) {
            ImageLayout button = buttons.get(key);
            if (!button.getBounds().contains(x, y)) {
                button.setBorderVisible(false);
            }
        }
        for (String key : screens.keySet()) {
            DualTextLayout screen = screens.get(key);
            if (!screen.getBounds().contains(x, y)) {
                screen.setBorderVisible(false);
            }
        }
        for (String key : indicators.keySet()) {
            TextLayout indicator = indicators.get(key);
            if (!indicator.getBounds().contains(x, y)) {
                indicator.setBorderVisible(false);
            }
        }
    }

    /**
     * Lines are spaced every 25 pixels starting at zero; for example a 1080-pixel width gives 43
     * vertical lines, the last one at x = 1050.
     */
    private void drawGrid(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int vertLines = w / 25;
        int horiLines = h / 25;
        for (int i = 0; i < vertLines; i++) {
            canvas.drawLine(i * 25, 0, i * 25, h, gridPaint);
        }
        for (int i = 0; i < horiLines; i++) {
            canvas.drawLine(0, i * 25, w, i * 25, gridPaint);
        }
    }

    private void hideZoomButton() {
        zoomButton.setHidden(true);
        zoomButton.setBorderVisible(false);
    }

    /**
     * The handle goes to the right of r, or is pulled inside r's right edge if that would overflow
     * the view; it goes above r if there is room, else below, else level with r's top. For
     * example, with r = (100, 10, 200, 110) and a 48-pixel handle, it lands at (200, 110, 248,
     * 158).
     */
    private void positionZoomButton(Rect r) {
        Rect zoomBounds = zoomButton.getBounds();
        Rect newBounds = new Rect();
        if ((r.right + zoomBounds.width()) > viewWidth) {
            newBounds.right = r.right;
            newBounds.left = newBounds.right - zoomBounds.width();
        }
        else {
            newBounds.left = r.right;
            newBounds.right = newBounds.left + zoomBounds.width();
        }
        if ((r.top - zoomBounds.height()) > 0) {
            newBounds.top = r.top - zoomBounds.height();
        }
        else if ((r.bottom + zoomBounds.height()) < viewHeight) {
            newBounds.top = r.bottom;
        }
        else {
            newBounds.top = r.top;
        }
        newBounds.bottom = newBounds.top + zoomBounds.height();
        // Placing the handle also unhides it, so every selection path that shows the handle goes
        // through here.
        zoomButton.setHidden(false);
        zoomButton.setBounds(newBounds.left, newBounds.top, newBounds.right, newBounds.bottom);
    }

    /**
     * Does nothing before initViews has built the screen maps; afterwards the helper recomputes
     * bounds for the new mode and the drawn rectangle copies them.
     */
    private void applyScreenSizes() {
        if (screens == null || screenLayouts == null) {
            return;
        }
        for (String key : screens.keySet()) {
            DualTextLayout screen = screens.get(key);
            ScreenLayout logic = screenLayouts.get(key);
            logic.setSizeMode(this.screenSize);
            Rect bounds = logic.getBounds();
            screen.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
    }

    /**
     * Finds the display name for the current mode by matching it against the parallel value array,
     * then shows that name as the secondary text of each screen.
     */
    private void updateScreenLabels() {
        String[] entries = context.getResources().getStringArray(R.array.list_entries_settings_layout_screen_size);
        String[] entryValues = context.getResources().getStringArray(R.array.list_values_settings_layout_screen_size);
        int i = 0;
        // Relies on screenSize being one of the listed values, because the index found is then
        // used directly in entries.
        while (i < entries.length) {
            if (this.screenSize.equals(entryValues[i])) {
                break;
            }
            i++;
        }
        String val = entries[i];
        screens.get("MAIN").setSecondaryText(val);
        if (settings.isCurrentConsole("NDS")) {
            screens.get("SUB").setSecondaryText(val);
        }
    }


}
