/*
 * Saves and reads back the positions of on-screen controls, keyed by control type and screen
 * orientation, in a SharedPreferences file whose name is read from ConsoleSettings. Each layout is
 * five ints stored under the type name, then the orientation name, then a suffix. Any value that
 * was never saved reads back as -1. saveLayout writes with apply and clearLayouts wipes the whole
 * file.
 */
package com.cyderel.retrobox.console;

import android.content.Context;
import android.content.SharedPreferences;

public class LayoutPrefs {

    /**
     * Read once in the constructor, so every call on this instance uses the same preferences file
     * even if the configured name changes later.
     */
    private String prefsName;
    private Context context;

    /**
     * Constant names are part of the stored keys through toString(), so renaming a constant
     * orphans its saved positions, while reordering constants changes nothing.
     */
    public enum ScreenType {
        INPUT_A,
        INPUT_B,
        INPUT_C,
        INPUT_START,
        INPUT_SELECT,
        INPUT_OPTION_QUICK_SAVE_STORE,
        INPUT_OPTION_QUICK_SAVE_LOAD,
        INPUT_OPTION_SNAP_SHOT,
        INPUT_OPTION_PLAY_BACK,
        INPUT_OPTION_SPEEDY_PLAY,
        INPUT_OPTION_MENU,
        INPUT_ARROW_KEY,
        INPUT_ARROW_KEY_Y,
        INPUT_X,
        INPUT_Y,
        INPUT_Z,
        INPUT_L,
        INPUT_R,
        INPUT_L2,
        INPUT_R2,
        INPUT_AB,
        INPUT_L3,
        INPUT_R3,
        INPUT_MIC,
        INPUT_ANALOG_STICK_L,
        INPUT_ANALOG_STICK_R,
        MAIN_SCREEN,
        SUB_SCREEN,
        SOC,
        TIME,
        INPUT_C1,
        INPUT_C2,
        INPUT_C3,
        INPUT_C4,
        INPUT_Z_TRIGGER,
        INPUT_MACRO

    }

    /**
     * Also part of each key, so one control keeps separate portrait and landscape positions.
     */
    public enum Orientation {
        PORTRAIT,
        LANDSCAPE
    }

    /**
     * A field left at -1 means nothing was stored for it, or there was no Context. This is an
     * inner (non-static) class, so it needs an enclosing LayoutPrefs instance.
     */
    public class PositionData {
        public int viewSize = -1;
        public int x = -1;
        public int y = -1;
        public int right = -1;
        public int bottom = -1;
    }

    public LayoutPrefs(Context context) {
        this.context = context;
        this.prefsName = new ConsoleSettings(context).getVirtualInputPrefsName();
    }

    /**
     * Keys join type and orientation with no separator, e.g. INPUT_A with PORTRAIT stores
     * "INPUT_APORTRAIT_X", "INPUT_APORTRAIT_Y" and so on.
     */
    public void saveLayout(ScreenType type, Orientation orientation, int viewSize, int x, int y, int r, int b) {

        if (context == null)
            return;
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();

        editor.putInt(type.toString() + orientation.toString() + "_VIEW_SIZE", viewSize);
        editor.putInt(type.toString() + orientation.toString() + "_X", x);
        editor.putInt(type.toString() + orientation.toString() + "_Y", y);
        editor.putInt(type.toString() + orientation.toString() + "_R", r);
        editor.putInt(type.toString() + orientation.toString() + "_B", b);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a loadLayout right after this already sees the new values.
        editor.apply();

    }

    /**
     * Each field falls back to -1 on its own, so a partly saved layout can return a mix of real
     * values and -1.
     */
    public PositionData loadLayout(ScreenType type, Orientation orientation) {

        PositionData data = new PositionData();

        if (context == null)
            return data;

        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        data.viewSize = prefs.getInt(type.toString() + orientation.toString() + "_VIEW_SIZE", -1);
        data.x = prefs.getInt(type.toString() + orientation.toString() + "_X", -1);
        data.y = prefs.getInt(type.toString() + orientation.toString() + "_Y", -1);
        data.right = prefs.getInt(type.toString() + orientation.toString() + "_R", -1);
        data.bottom = prefs.getInt(type.toString() + orientation.toString() + "_B", -1);

        return data;
    }

    /**
     * Clears every key in this preferences file, covering all types and both orientations, not
     * just one layout.
     */
    public void clearLayouts() {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }
}
