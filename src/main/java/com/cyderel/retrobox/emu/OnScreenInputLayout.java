/*
 * Computes the on-screen rectangle of one virtual controller input, chosen by an integer key code
 * fixed at construction. setViewport stores the view geometry and runs updateBounds. updateBounds
 * asks AdState for a saved position for that input in the current orientation. If the saved
 * position is incomplete, it builds a default rectangle through a chain of private getters and
 * writes it back into the mapping. Each getter measures a drawable's raw pixel size, scales it by
 * the position rate and places the button against a view edge or another button's rectangle,
 * recomputing that neighbour on every call. The active console from ConsoleSettings changes
 * offsets, sizes and neighbours throughout, and nothing here holds geometry until setViewport has
 * run once.
 */
package com.cyderel.retrobox.emu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.Log;

import com.epsxe.ePSXe_mk3.R;
import com.cyderel.retrobox.AdState;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.console.LayoutPrefs;

import java.util.HashMap;

public class OnScreenInputLayout
{
    final private String  logTag = OnScreenInputLayout.class.getSimpleName();

    private Context       context;
    /**
     * Fixed for the object's lifetime. It picks both the ScreenType looked up in keyCodeToInput
     * and the case taken in updateBounds. A code with no case ends up with an all-zero rectangle.
     */
    private int           keyCode;

    /**
     * Stays 1.0 for default layouts. For a saved layout it is the saved height divided by
     * baseHeight: a saved rect 180 px tall with baseHeight 120 gives 1.5.
     */
    protected float       buttonScale;
    /**
     * View-pixel rectangle of this input after updateBounds. Most default cases replace it with a
     * freshly built Rect, while the saved-layout path and the invalid-code path overwrite the
     * current object in place, so an earlier reference held elsewhere may or may not track later
     * updates.
     */
    protected Rect        bounds;

    private int           offsetX;
    /**
     * Read only when a saved layout exists, as the divisor that turns the saved height into
     * buttonScale.
     */
    private int           baseHeight;
    /**
     * viewWidth and viewHeight drive every default placement. Margins such as viewWidth / 30 use
     * integer division, so a width of 1920 gives a 64 px margin.
     */
    private int           viewWidth;
    private int           viewHeight;

    /**
     * Multiplier applied to every drawable's raw pixel size before placement. A 120 px icon at 1.5
     * becomes 180 px, and the int cast truncates any fraction.
     */
    private float         scaleFactor;

    /**
     * Keyed by the decimal string of the code, matching the String.valueOf lookup in updateBounds;
     * an int key would not match that lookup.
     */
    private HashMap<String, LayoutPrefs.ScreenType> keyCodeToInput;

    /**
     * Supplies saved per-input rectangles for a given orientation through loadLayout.
     */
    private AdState skinLayout;
    /**
     * Reports the active console and supplies per-console icon resources and layout flags that
     * almost every placement getter queries.
     */
    private ConsoleSettings platformConfig;

    /**
     * Null until setViewport first runs updateBounds. After that it holds either the saved
     * coordinates or the computed defaults copied into it.
     */
    private LayoutPrefs.PositionData    mapping;

    private boolean                     analogStickLeft;
    private boolean                     analogStickRight;

    /**
     * Only prepares lookups and reads the stick flags. No geometry is computed here, so the view
     * size stays 0 and mapping stays null until setViewport is called.
     */
    public OnScreenInputLayout(Context context, int keyCode, float positionRate)
    {
        this.context = context;
        this.keyCode = keyCode;

        offsetX = 0;
        baseHeight = 0;
        viewWidth = 0;
        viewHeight = 0;
        buttonScale = 1.0f;
        scaleFactor = positionRate;

        // Each entry pairs a numeric key code with the ScreenType that AdState uses to find a
        // saved position. The same codes appear as cases in updateBounds, so adding an input means
        // touching both places.
        keyCodeToInput = new HashMap<String, LayoutPrefs.ScreenType>();
        keyCodeToInput.put(String.valueOf(0),  LayoutPrefs.ScreenType.INPUT_A);
        keyCodeToInput.put(String.valueOf(1),  LayoutPrefs.ScreenType.INPUT_B);
        keyCodeToInput.put(String.valueOf(24), LayoutPrefs.ScreenType.INPUT_C);
        keyCodeToInput.put(String.valueOf(12), LayoutPrefs.ScreenType.INPUT_X);
        keyCodeToInput.put(String.valueOf(13), LayoutPrefs.ScreenType.INPUT_Y);
        keyCodeToInput.put(String.valueOf(25), LayoutPrefs.ScreenType.INPUT_Z);
        keyCodeToInput.put(String.valueOf(14), LayoutPrefs.ScreenType.INPUT_L);
        keyCodeToInput.put(String.valueOf(15), LayoutPrefs.ScreenType.INPUT_R);
        keyCodeToInput.put(String.valueOf(26), LayoutPrefs.ScreenType.INPUT_L2);
        keyCodeToInput.put(String.valueOf(27), LayoutPrefs.ScreenType.INPUT_R2);
        keyCodeToInput.put(String.valueOf(2),  LayoutPrefs.ScreenType.INPUT_START);
        keyCodeToInput.put(String.valueOf(3),  LayoutPrefs.ScreenType.INPUT_SELECT);
        keyCodeToInput.put(String.valueOf(16), LayoutPrefs.ScreenType.INPUT_ARROW_KEY);
        keyCodeToInput.put(String.valueOf(17), LayoutPrefs.ScreenType.INPUT_ARROW_KEY_Y);
        keyCodeToInput.put(String.valueOf(28), LayoutPrefs.ScreenType.INPUT_AB);
        keyCodeToInput.put(String.valueOf(29), LayoutPrefs.ScreenType.INPUT_L3);
        keyCodeToInput.put(String.valueOf(30), LayoutPrefs.ScreenType.INPUT_R3);
        keyCodeToInput.put(String.valueOf(31), LayoutPrefs.ScreenType.INPUT_MIC);
        keyCodeToInput.put(String.valueOf(32), LayoutPrefs.ScreenType.INPUT_ANALOG_STICK_L);
        keyCodeToInput.put(String.valueOf(33), LayoutPrefs.ScreenType.INPUT_ANALOG_STICK_R);
        keyCodeToInput.put(String.valueOf(34), LayoutPrefs.ScreenType.INPUT_C1);
        keyCodeToInput.put(String.valueOf(35), LayoutPrefs.ScreenType.INPUT_C2);
        keyCodeToInput.put(String.valueOf(36), LayoutPrefs.ScreenType.INPUT_C3);
        keyCodeToInput.put(String.valueOf(37), LayoutPrefs.ScreenType.INPUT_C4);
        keyCodeToInput.put(String.valueOf(38), LayoutPrefs.ScreenType.INPUT_Z_TRIGGER);
        keyCodeToInput.put(String.valueOf(39), LayoutPrefs.ScreenType.INPUT_MACRO);
        keyCodeToInput.put(String.valueOf(23), LayoutPrefs.ScreenType.INPUT_OPTION_MENU);
        keyCodeToInput.put(String.valueOf(21), LayoutPrefs.ScreenType.INPUT_OPTION_SPEEDY_PLAY);

        // Both helpers are built once from the context and reused for every later layout query and
        // every getter.
        skinLayout = new AdState(context);
        platformConfig = new ConsoleSettings(context);
        bounds = new Rect();
        mapping = null;

        // PSX reads both stick toggles from the default shared preferences, off unless set. PSP
        // reads only the left toggle, on unless set, and turns the right stick off. N64 enables
        // the left stick only, and every other console turns both off.
        if (platformConfig.isCurrentConsole("PSX"))
        {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            analogStickLeft = sharedPrefs.getBoolean("key_checkbox_input_analog_stick_l_psx", false);
            analogStickRight = sharedPrefs.getBoolean("key_checkbox_input_analog_stick_r_psx", false);
        }
        else if (platformConfig.isCurrentConsole("PSP"))
        {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            analogStickLeft = sharedPrefs.getBoolean("key_checkbox_input_analog_stick_l_psp", true);
            analogStickRight = false;
        }
        else if (platformConfig.isCurrentConsole("N64") || platformConfig.isCurrentConsole("PSP"))
        {
            analogStickLeft = true;
            analogStickRight = false;
        }
        else
        {
            analogStickLeft = false;
            analogStickRight = false;
        }
    }

    /**
     * Must run at least once before getMapping or bounds mean anything. Call it again whenever the
     * view size changes, because updateBounds reads these fields immediately and nothing
     * recomputes later on its own.
     */
    public void setViewport(int offsetX, int baseHeight, int viewWidth, int viewHeight)
    {
        this.offsetX = offsetX;
        this.baseHeight = baseHeight;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        updateBounds();
    }

    /**
     * Returns the field itself, not a copy. It is null before the first setViewport; afterwards it
     * is the object produced by the latest updateBounds.
     */
    public LayoutPrefs.PositionData getMapping()
    {
        return mapping;
    }

    /**
     * Resolves this input's rectangle: a saved layout wins when all four of its coordinates are
     * set, and otherwise the console-specific default is computed and stored in both bounds and
     * mapping.
     */
    private void updateBounds()
    {
        // A key code missing from the map yields null here, and that null is passed straight to
        // loadLayout.
        LayoutPrefs.ScreenType input = keyCodeToInput.get(String.valueOf(keyCode));
        // The orientation is read at call time, so portrait and landscape keep separate saved
        // layouts, and a rotation needs a new setViewport call to reload.
        mapping = skinLayout.loadLayout(input, getOrientation());
        // No custom layout, use default
        if (mapping.x == -1 || mapping.y == -1 || mapping.right == -1 || mapping.bottom == -1)
        {
            // Reached when any single coordinate is -1, even if the other three were saved.
            // Default rectangles are drawn at natural size, so the scale resets to 1.
            buttonScale = 1.0f;

            // Each case builds its rectangle from scratch by walking that button's neighbour
            // chain. The order in which inputs are laid out therefore never matters.
            switch (keyCode)
            {
                case 0:
                    // On MD, code 0 takes the slot computed for C and code 24 below takes A's
                    // slot, swapping the two. Codes 12 and 25 swap X and Z in the same way.
                    bounds = platformConfig.isCurrentConsole("MD") ? getButtonCBounds() : getButtonABounds();
                    break;
                case 1:
                    bounds = getButtonBBounds();
                    break;
                case 12:
                    bounds = platformConfig.isCurrentConsole("MD") ? getButtonZBounds(): getButtonXBounds();
                    break;
                case 13:
                    bounds = getButtonYBounds();
                    break;
                case 24:
                    bounds = platformConfig.isCurrentConsole("MD") ? getButtonABounds() : getButtonCBounds();
                    break;
                case 25:
                    bounds = platformConfig.isCurrentConsole("MD") ? getButtonXBounds(): getButtonZBounds();
                    break;
                case 2:
                    bounds = getStartBounds();
                    break;
                case 3:
                    bounds = getSelectBounds();
                    break;
                case 14:
                    bounds = getButtonLBounds();
                    break;
                case 15:
                    bounds = getButtonRBounds();
                    break;
                case 26:
                    bounds = getButtonL2Bounds();
                    break;
                case 27:
                    bounds = getButtonR2Bounds();
                    break;
                case 16:
                    // Code 16 places the pad in its normal spot. Code 17 uses the same spot lifted
                    // by one pad height plus 20 px.
                    bounds = getDpadBounds(false);
                    break;
                case 17:
                    bounds = getDpadBounds(true);
                    break;
                case 28:
                    bounds = getButtonABBounds();
                    break;
                case 29:
                    bounds = getButtonL3Bounds();
                    break;
                case 30:
                    bounds = getButtonR3Bounds();
                    break;
                case 31:
                    bounds = getMicBounds();
                    break;
                case 32:
                    bounds = getAnalogStickLBounds();
                    break;
                case 33:
                    bounds = getAnalogStickRBounds();
                    break;
                case 34:
                    bounds = getButtonC1Bounds();
                    break;
                case 35:
                    bounds = getButtonC2Bounds();
                    break;
                case 36:
                    bounds = getButtonC3Bounds();
                    break;
                case 37:
                    bounds = getButtonC4Bounds();
                    break;
                case 38:
                    bounds = getZTriggerBounds();
                    break;
                case 39:
                    bounds = getMacroBounds();
                    break;
                case 23:
                    bounds = getOptionMenuBounds();
                    break;
                case 21:
                    bounds = getSpeedyPlayBounds();
                    break;
                default:
                    // A code with no case logs an error and empties the current rect in place, so
                    // mapping then receives 0, 0, 0, 0.
                    Log.e(logTag, "invalid key code in load()");
                    bounds.set(0, 0, 0, 0);
                    break;
            }

            // Get the dynamic value then for others to use
            mapping.x = bounds.left;
            mapping.y = bounds.top;
            mapping.right = bounds.right;
            mapping.bottom = bounds.bottom;
        }
        // Customized layout
        else
        {
            // Example: a saved rect from y 100 to bottom 280 with baseHeight 120 gives 1.5. With a
            // baseHeight of 0 this float division yields Infinity or NaN instead of throwing.
            buttonScale = (mapping.bottom-mapping.y)/(float)baseHeight;
            // Saved coordinates are applied exactly as stored, with no rescaling for the current
            // viewWidth or viewHeight.
            bounds.set(mapping.x, mapping.y, mapping.right, mapping.bottom);
        }
    }

    /**
     * Anchors the right-hand action cluster. A sits against the right edge with a viewWidth / 30
     * margin and above Start, so B, C, X, Y, Z, AB, the C group and the non-N64 D-pad all move
     * with it.
     */
    private Rect getButtonABounds()
    {
        Rect buttonABounds = new Rect();
        Rect start = getStartBounds();
        // inJustDecodeBounds makes BitmapFactory report only outWidth and outHeight without
        // allocating pixels. inScaled = false keeps the raw file size instead of density-scaling
        // it. Every getter repeats this pattern.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), platformConfig.getButtonIcon(0, false), opts);
        int buttonWidth = (int) (opts.outWidth * scaleFactor);
        int buttonHeight = (int) (opts.outHeight * scaleFactor);
        // With viewWidth 1920 and a 180 px button, left is 1920 - 180 - 64 = 1676 and right is
        // 1856.
        buttonABounds.left = viewWidth - buttonWidth - viewWidth / 30;
        buttonABounds.right = buttonABounds.left + buttonWidth;

        if (platformConfig.isCurrentConsole("N64"))
        {
            // N64 puts A just above Start with a quarter-height gap: Start top 1000 and height 120
            // give bottom 970 and top 850.
            buttonABounds.bottom = start.top - buttonHeight / 4;
            buttonABounds.top = buttonABounds.bottom - buttonHeight;
        }
        else
        {
            // Other consoles leave two rows plus a quarter row above Start so that B fits beneath
            // A. For a 120 px button, 1000 - 240 - 30 = 730, and raisesActionButtons lifts that
            // another quarter row to 700.
            buttonABounds.top = start.top - buttonHeight * 2 - buttonHeight / 4;
            if (platformConfig.raisesActionButtons())
                buttonABounds.top -= buttonHeight / 4;
            buttonABounds.bottom = buttonABounds.top + buttonHeight;
        }

        // Portrait PSX and PSP lift A by a tenth of the view height, and the bottom is recomputed
        // from the new top. This check compares against PORTRAIT, so an undefined orientation
        // skips the lift, although getOrientation would treat it as portrait.
        if ((platformConfig.isCurrentConsole("PSX")
                || platformConfig.isCurrentConsole("PSP"))
                && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            buttonABounds.top -= viewHeight / 10;
            buttonABounds.bottom = buttonABounds.top + buttonHeight;
        }
        return buttonABounds;
    }

    /**
     * On most consoles B sits directly below A and flush with its left edge, so the pair forms a
     * diagonal. N64 keeps B in A's row with a half-width gap, and MD pulls B up to overlap A's
     * lower half by half of B's height.
     */
    private Rect getButtonBBounds()
    {
        Rect buttonBBounds = new Rect();
        Rect buttonABounds = getButtonABounds();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), platformConfig.getButtonIcon(1, false), opts);
        int buttonWidth = (int) (opts.outWidth * scaleFactor);
        int buttonHeight = (int) (opts.outHeight * scaleFactor);

        if (platformConfig.isCurrentConsole("N64"))
        {
            buttonBBounds.top = buttonABounds.top;
        }
        else if(platformConfig.isCurrentConsole("MD"))
        {
            buttonBBounds.top = buttonABounds.bottom - buttonHeight / 2;
        }
        else
        {
            buttonBBounds.top = buttonABounds.bottom;
        }
        buttonBBounds.bottom = buttonBBounds.top + buttonHeight;

        if (platformConfig.isCurrentConsole("N64"))
        {
            // N64 gap example: A left 1676 and a 180 px width give right 1586 and left 1406.
            buttonBBounds.right = buttonABounds.left - buttonWidth / 2;
            buttonBBounds.left = buttonBBounds.right - buttonWidth;
        }
        else
        {
            buttonBBounds.right = buttonABounds.left;
            buttonBBounds.left = buttonBBounds.right - buttonWidth;
        }
        return buttonBBounds;
    }

    /**
     * Centres the combined button horizontally between the centres of B and a reference button,
     * which is C on MD and A elsewhere, and drops it below the reference's top.
     */
    private Rect getButtonABBounds()
    {
        Rect buttonABBounds = new Rect();
        Rect buttonABounds;
        if (!platformConfig.isCurrentConsole("MD"))
            buttonABounds = getButtonABounds();
        else
            buttonABounds = getButtonCBounds();
        Rect buttonBBounds = getButtonBBounds();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), platformConfig.getButtonIcon(28, false), opts);
        int buttonWidth = (int) (opts.outWidth * scaleFactor);
        int buttonHeight = (int) (opts.outHeight * scaleFactor);

        // Starts at B's centre, moves half the distance to the reference centre, then steps back
        // half its own width. With 180 px A and B touching at 1676, centres 1586 and 1766 give
        // 1676, so a 100 px button gets left 1626.
        buttonABBounds.left = buttonBBounds.left + buttonBBounds.width() / 2;
        buttonABBounds.left += (buttonABounds.left + buttonABounds.width()/2 - buttonABBounds.left) / 2;
        buttonABBounds.left -= buttonWidth / 2;
        buttonABBounds.right = buttonABBounds.left + buttonWidth;
        // The vertical drop below the reference's top is half the reference's width.
        buttonABBounds.top  = buttonABounds.top + buttonABounds.width() / 2;
        buttonABBounds.bottom = buttonABBounds.top + buttonHeight;

        return buttonABBounds;
    }

    /**
     * C continues the diagonal from B: flush against B's left edge and starting at B's bottom, or
     * overlapping B's lower half on MD. The icon is the fixed input_btn_c drawable, not a
     * per-console one.
     */
    private Rect getButtonCBounds()
    {
        Rect buttonCBounds = new Rect();
        Rect buttonBBounds = getButtonBBounds();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.input_btn_c, opts);
        int buttonWidth = (int) (opts.outWidth * scaleFactor);
        int buttonHeight = (int) (opts.outHeight * scaleFactor);
        buttonCBounds.right = buttonBBounds.left;
        buttonCBounds.left = buttonCBounds.right - buttonWidth;
        if (platformConfig.isCurrentConsole("MD"))
            buttonCBounds.top = buttonBBounds.bottom - buttonHeight / 2;
        else
            buttonCBounds.top = buttonBBounds.bottom;
        buttonCBounds.bottom = buttonCBounds.top + buttonHeight;
        return buttonCBounds;
    }

    /**
     * X sits directly above A, touching A's top edge. On MD it shifts right by half its own width,
     * overlapping A horizontally.
     */
    private Rect getButtonXBounds()
    {
        Rect buttonXBounds = new Rect();
        Rect buttonABounds = getButtonABounds();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), platformConfig.getButtonIcon(12, false), opts);
        int buttonWidth = (int) (opts.outWidth * scaleFactor);
        int buttonHeight = (int) (opts.outHeight * scaleFactor);

        if(platformConfig.isCurrentConsole("MD"))
            buttonXBounds.right = buttonABounds.left + buttonWidth / 2;
        else
            buttonXBounds.right = buttonABounds.left;

        buttonXBounds.left = buttonXBounds.right - buttonWidth;
        buttonXBounds.bottom = buttonABounds.top;
        buttonXBounds.top = buttonXBounds.bottom - buttonHeight;
        return buttonXBounds;
    }

    /**
     * Y is flush left of X. Elsewhere its top matches A's top, so X and Y step down-left like A
     * and B. On MD it starts halfway down X instead.
     */
    private Rect getButtonYBounds()
    {
        Rect buttonYBounds = new Rect();
        Rect buttonXBounds = getButtonXBounds();
        Rect buttonABounds = getButtonABounds();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), platformConfig.getButtonIcon(13, false), opts);
        int buttonWidth = (int) (opts.outWidth * scaleFactor);
        int buttonHeight = (int) (opts.outHeight * scaleFactor);
        buttonYBounds.right = buttonXBounds.left;
        buttonYBounds.left = buttonYBounds.right - buttonWidth;

        if (platformConfig.isCurrentConsole("MD"))
            buttonYBounds.top = buttonXBounds.bottom - buttonHeight / 2;
        else
            buttonYBounds.top = buttonABounds.top;

        buttonYBounds.bottom = buttonYBounds.top + buttonHeight;

        return buttonYBounds;
    }

    /**
     * Z extends that diagonal one more step from Y, overlapping Y's lower half on MD, and uses the
     * fixed input_btn_z drawable.
     */
    private Rect getButtonZBounds()
    {
        Rect buttonZBounds = new Rect();
        Rect buttonYBounds = getButtonYBounds();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.input_btn_z, opts);
        int buttonWidth = (int) (opts.outWidth * scaleFactor);
        int buttonHeight = (int) (opts.outHeight * scaleFactor);
        buttonZBounds.right = buttonYBounds.left;
        buttonZBounds.left = buttonZBounds.right - buttonWidth;
        if (platformConfig.isCurrentConsole("MD"))
            buttonZBounds.top = buttonYBounds.bottom - buttonHeight / 2;
        else
            buttonZBounds.top = buttonYBounds.bottom;
        buttonZBounds.bottom = buttonZBounds.top + buttonHeight;
        return buttonZBounds;
    }

    /**
     * C1 to C4 form a diamond built outward from C3. C4 and C2 sit one row up, to the left and
     * right, and C1 one row above them, directly over C3 when all share C3's size.
     */
    private Rect getButtonC1Bounds()
    {
        Rect button_c1_Bounds = new Rect();
        Rect button_c2_Bounds = getButtonC2Bounds();
        // The size is copied from C2, which copied C3, so only C3 reads a drawable.
        int buttonWidth = button_c2_Bounds.width();
        int buttonHeight = button_c2_Bounds.height();

        button_c1_Bounds.right = button_c2_Bounds.left;
        button_c1_Bounds.left = button_c1_Bounds.right - buttonWidth;
        button_c1_Bounds.bottom = button_c2_Bounds.top;
        button_c1_Bounds.top = button_c1_Bounds.bottom - buttonHeight;

        return button_c1_Bounds;
    }

    /**
     * C2 sits diagonally up-right of C3, touching its right edge and top edge.
     */
    private Rect getButtonC2Bounds()
    {
        Rect button_c2_Bounds = new Rect();
        Rect button_c3_Bounds = getButtonC3Bounds();
        int buttonWidth = button_c3_Bounds.width();
        int buttonHeight = button_c3_Bounds.height();

        button_c2_Bounds.left = button_c3_Bounds.right;
        button_c2_Bounds.right = button_c2_Bounds.left + buttonWidth;
        button_c2_Bounds.bottom = button_c3_Bounds.top;
        button_c2_Bounds.top = button_c2_Bounds.bottom - buttonHeight;

        return button_c2_Bounds;
    }

    /**
     * Anchor of the C group. It reads both A and B, so it inherits every console and orientation
     * offset applied to them.
     */
    private Rect getButtonC3Bounds()
    {
        Rect button_c3_Bounds = new Rect();
        Rect buttonA_bounds = getButtonABounds();
        Rect buttonB_bounds = getButtonBBounds();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.input_btn_c3, opts);
        int buttonWidth = (int) (opts.outWidth * scaleFactor);
        int buttonHeight = (int) (opts.outHeight * scaleFactor);

        // Centred on the midpoint between B's right and A's left. On most consoles these edges
        // touch, so this is A's left edge. N64's gap of 1586 to 1676 centres it at 1631.
        button_c3_Bounds.right = buttonB_bounds.right + (buttonA_bounds.left - buttonB_bounds.right) / 2;
        button_c3_Bounds.right += buttonWidth / 2;
        button_c3_Bounds.left = button_c3_Bounds.right - buttonWidth;
        // A quarter of C3's own height above A's top.
        button_c3_Bounds.bottom = buttonA_bounds.top - buttonHeight / 4;
        button_c3_Bounds.top = button_c3_Bounds.bottom - buttonHeight;

        return button_c3_Bounds;
    }

    /**
     * Mirror of C2 on the left: flush against C3's left and top edges, with C3's size.
     */
    private Rect getButtonC4Bounds()
    {
        Rect button_c4_Bounds = new Rect();
        Rect button_c3_Bounds = getButtonC3Bounds();
        int buttonWidth = button_c3_Bounds.width();
        int buttonHeight = button_c3_Bounds.height();

        button_c4_Bounds.right = button_c3_Bounds.left;
        button_c4_Bounds.left = button_c4_Bounds.right - buttonWidth;
        button_c4_Bounds.bottom = button_c3_Bounds.top;
        button_c4_Bounds.top = button_c4_Bounds.bottom - buttonHeight;

        return button_c4_Bounds;
    }

    /**
     * R shares A's right margin and sits above the D-pad, one full button height clear on most
     * consoles and half a height on N64. Its height on screen therefore follows the whole D-pad
     * chain, including A or the N64 stick.
     */
    private Rect getButtonRBounds()
    {
        Rect buttonRBounds = new Rect();
        Rect dpadBounds = getDpadBounds(false);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), platformConfig.getButtonIcon(15, false), opts);
        int buttonWidth = (int) (opts.outWidth * scaleFactor);
        int buttonHeight = (int) (opts.outHeight * scaleFactor);

        buttonRBounds.left = viewWidth - buttonWidth - viewWidth / 30;
        buttonRBounds.right = buttonRBounds.left + buttonWidth;

        if (platformConfig.isCurrentConsole("N64"))
        {
            buttonRBounds.bottom = dpadBounds.top - buttonHeight / 2;
            buttonRBounds.top = buttonRBounds.bottom - buttonHeight;
        }
        else
        {
            buttonRBounds.bottom = dpadBounds.top - buttonHeight;
            buttonRBounds.top = buttonRBounds.bottom - buttonHeight;
        }

        return buttonRBounds;
    }

    /**
     * L mirrors R against the left edge with the same viewWidth / 30 margin and takes R's top, so
     * the shoulder pair stays level.
     */
    private Rect getButtonLBounds()
    {
        Rect buttonLBounds = new Rect();
        Rect buttonRBounds = getButtonRBounds();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), platformConfig.getButtonIcon(14, false), opts);
        int buttonWidth = (int) (opts.outWidth * scaleFactor);
        int buttonHeight = (int) (opts.outHeight * scaleFactor);

        buttonLBounds.left = viewWidth / 30;
        buttonLBounds.right = buttonLBounds.left + buttonWidth;
        buttonLBounds.top = buttonRBounds.top;
        buttonLBounds.bottom = buttonLBounds.top + buttonHeight;

        return buttonLBounds;
    }

    /**
     * The shoulder extras step inward from their base with a quarter-width gap and share its top.
     * R2 goes left of R and R3 left of R2; L2 goes right of L and L3 right of L2.
     */
    private Rect getButtonR2Bounds()
    {
        Rect buttonR2Bounds = new Rect();
        Rect buttonRBounds = getButtonRBounds();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.input_btn_r2, opts);
        int buttonWidth = (int) (opts.outWidth * scaleFactor);
        int buttonHeight = (int) (opts.outHeight * scaleFactor);

        buttonR2Bounds.right = buttonRBounds.left - buttonWidth / 4;
        buttonR2Bounds.left = buttonR2Bounds.right - buttonWidth;
        buttonR2Bounds.top = buttonRBounds.top;
        buttonR2Bounds.bottom = buttonR2Bounds.top + buttonHeight;

        return buttonR2Bounds;
    }

    private Rect getButtonL2Bounds()
    {
        Rect buttonL2Bounds = new Rect();
        Rect buttonLBounds = getButtonLBounds();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.input_btn_l2, opts);
        int buttonWidth = (int) (opts.outWidth * scaleFactor);
        int buttonHeight = (int) (opts.outHeight * scaleFactor);

        buttonL2Bounds.left = buttonLBounds.right + buttonWidth / 4;
        buttonL2Bounds.right = buttonL2Bounds.left + buttonWidth;
        buttonL2Bounds.top = buttonLBounds.top;
        buttonL2Bounds.bottom = buttonL2Bounds.top + buttonHeight;

        return buttonL2Bounds;
    }

    private Rect getButtonR3Bounds()
    {
        Rect buttonR3Bounds = new Rect();
        Rect buttonR2Bounds = getButtonR2Bounds();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.input_btn_r3, opts);
        int buttonWidth = (int) (opts.outWidth * scaleFactor);
        int buttonHeight = (int) (opts.outHeight * scaleFactor);

        buttonR3Bounds.right = buttonR2Bounds.left - buttonWidth / 4;
        buttonR3Bounds.left = buttonR3Bounds.right - buttonWidth;
        buttonR3Bounds.top = buttonR2Bounds.top;
        buttonR3Bounds.bottom = buttonR3Bounds.top + buttonHeight;

        return buttonR3Bounds;
    }

    private Rect getButtonL3Bounds()
    {
        Rect buttonL3Bounds = new Rect();
        Rect buttonL2Bounds = getButtonL2Bounds();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.input_btn_l3, opts);
        int buttonWidth = (int) (opts.outWidth * scaleFactor);
        int buttonHeight = (int) (opts.outHeight * scaleFactor);

        buttonL3Bounds.left = buttonL2Bounds.right + buttonWidth / 4;
        buttonL3Bounds.right = buttonL3Bounds.left + buttonWidth;
        buttonL3Bounds.top = buttonL2Bounds.top;
        buttonL3Bounds.bottom = buttonL3Bounds.top + buttonHeight;

        return buttonL3Bounds;
    }

    /**
     * Occupies the slot right of L that L2 also uses: a quarter-width gap and L's top.
     */
    private Rect getZTriggerBounds()
    {
        Rect zTriggerBounds = new Rect();
        Rect buttonLBounds = getButtonLBounds();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.input_btn_z_trigger, opts);
        int buttonWidth = (int) (opts.outWidth * scaleFactor);
        int buttonHeight = (int) (opts.outHeight * scaleFactor);

        zTriggerBounds.left = buttonLBounds.right + buttonWidth / 4;
        zTriggerBounds.right = zTriggerBounds.left + buttonWidth;
        zTriggerBounds.top = buttonLBounds.top;
        zTriggerBounds.bottom = zTriggerBounds.top + buttonHeight;

        return zTriggerBounds;
    }

    /**
     * Start and Select are drawn at 70% scale, with a bottom margin of one fiftieth of the view
     * height. When hasSelectButton is set, Start and Select sit 20 px on either side of the
     * center line.
     */
    private Rect getStartBounds()
    {
        Rect startBounds = new Rect();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.input_btn_start, opts);
        // The 0.7 factor applies before truncation, so a 120 px icon at scaleFactor 1.0 becomes 84
        // px.
        int buttonWidth = (int) (opts.outWidth * scaleFactor * 0.7);
        int buttonHeight = (int) (opts.outHeight * scaleFactor * 0.7);

        if( platformConfig.hasSelectButton() )
        {
            startBounds.left = viewWidth / 2 + 12 + 8;
        }
        else
        {
            // Without a Select button, Start is centred: viewWidth 1920 and width 84 give left
            // 918.
            startBounds.left = viewWidth / 2 - buttonWidth / 2;
        }

        startBounds.right = startBounds.left + buttonWidth;
        // With viewHeight 1080 and height 84, top is 1080 - 84 - 21 = 975.
        startBounds.top = viewHeight - buttonHeight - viewHeight / 50;
        startBounds.bottom = startBounds.top + buttonHeight;

        return startBounds;
    }

    /**
     * Always takes the slot left of centre that mirrors Start's hasSelectButton placement. The
     * flag is not checked here.
     */
    private Rect getSelectBounds()
    {
        Rect selectBounds = new Rect();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.input_btn_select, opts);
        int buttonWidth = (int) (opts.outWidth * scaleFactor * 0.7);
        int buttonHeight = (int) (opts.outHeight * scaleFactor * 0.7);

        selectBounds.left = viewWidth / 2 - buttonWidth - 12 - 8;
        selectBounds.right = selectBounds.left + buttonWidth;
        selectBounds.top = viewHeight - buttonHeight - viewHeight / 50;
        selectBounds.bottom = selectBounds.top + buttonHeight;

        return selectBounds;
    }

    /**
     * The vertical reference depends on the console. WSC aligns the pad's bottom with Start's
     * bottom, N64 stacks it above the left stick, and the rest align it with A. The up flag then
     * shifts the finished rect, giving the second pad used for code 17.
     */
    private Rect getDpadBounds(boolean up)
    {
        Rect dpadBounds = new Rect();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.input_btn_dpad, opts);
        int buttonWidth = (int) (opts.outWidth * scaleFactor);
        int buttonHeight = (int) (opts.outHeight * scaleFactor);

        if(platformConfig.isCurrentConsole("N64"))
        {
            // N64 shrinks the pad to 80 %, so 200 px becomes 160.
            buttonWidth = (int)(buttonWidth * 0.8);
            buttonHeight = (int)(buttonHeight * 0.8);
        }

        dpadBounds.left = viewWidth / 30;
        dpadBounds.right = dpadBounds.left + buttonWidth;

        if (platformConfig.isCurrentConsole("WSC"))
        {
            dpadBounds.top = getStartBounds().bottom - buttonHeight;
            dpadBounds.bottom = dpadBounds.top + buttonHeight;
        }
        else
        {
            if (platformConfig.isCurrentConsole("N64"))
            {
                Rect rect = getAnalogStickLBounds();
                // N64 leaves an eighth of the pad height above the stick. This does not loop,
                // because the N64 stick path reads A, not the pad.
                dpadBounds.bottom = rect.top - buttonHeight / 8;
                dpadBounds.top = dpadBounds.bottom - buttonHeight;
            }
            else
            {
                Rect buttonABounds = getButtonABounds();
                if( platformConfig.raisesActionButtons() )
                {
                    // raisesActionButtons puts the pad's top half a pad height above A's bottom.
                    // Otherwise the pad's centre lines up with A's centre.
                    dpadBounds.top = buttonABounds.bottom - buttonHeight/2;
                }
                else
                {
                    // Example: A top 730, A height 120 and pad height 160 give 730 + 60 - 80 =
                    // 710.
                    dpadBounds.top = buttonABounds.top + buttonABounds.height() / 2;
                    dpadBounds.top -= buttonHeight / 2;
                }
                dpadBounds.bottom = dpadBounds.top + buttonHeight;
            }
        }

        if (up)
        {
            // Both edges move together, so the height is kept; a 160 px pad rises 180 px.
            dpadBounds.top -= buttonHeight + 20;
            dpadBounds.bottom -= buttonHeight + 20;
        }

        return dpadBounds;
    }

    private Rect getAnalogStickLBounds()
    {
        Rect analogStickLBounds = new Rect();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.input_btn_stick_bg, opts);
        // Stick backgrounds are drawn at 70 %, and N64 enlarges that by 1.2, roughly 84 % of the
        // drawable after two truncations.
        int buttonWidth = (int) (opts.outWidth * scaleFactor * 0.7);
        int buttonHeight = (int) (opts.outHeight * scaleFactor * 0.7);

        if(platformConfig.isCurrentConsole("N64"))
        {
            buttonWidth = (int)(buttonWidth * 1.2);
            buttonHeight = (int)(buttonHeight * 1.2);
        }

        Configuration config = context.getResources().getConfiguration();
        // Non-N64 landscape puts the stick right of the pad with a viewWidth / 30 gap, resting on
        // Select's top. The pad for these consoles is built from A or Start, never from this
        // method.
        if (!platformConfig.isCurrentConsole("N64") && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            analogStickLBounds.left = getDpadBounds(false).right + viewWidth / 30;
            analogStickLBounds.right = analogStickLBounds.left + buttonWidth;
            analogStickLBounds.bottom = getSelectBounds().top;
            analogStickLBounds.top = analogStickLBounds.bottom - buttonHeight;
        }
        else if (platformConfig.isCurrentConsole("N64"))
        {
            Rect buttonABounds = getButtonABounds();
            // N64 uses a wider viewWidth / 20 left margin and centres the stick vertically on A's
            // centre.
            analogStickLBounds.left = viewWidth / 20;
            analogStickLBounds.right = analogStickLBounds.left + buttonWidth;
            analogStickLBounds.bottom = buttonABounds.top + buttonABounds.height()/2 + buttonHeight / 2;
            analogStickLBounds.top = analogStickLBounds.bottom - buttonHeight;
        }
        else
        {
            // Portrait non-N64 centres the stick under the pad's centre, resting on Select's top.
            Rect dpadBounds = getDpadBounds(false);

            analogStickLBounds.left = dpadBounds.left + dpadBounds.width()/2 - buttonWidth / 2;
            analogStickLBounds.right = analogStickLBounds.left + buttonWidth;
            analogStickLBounds.bottom = getSelectBounds().top;
            analogStickLBounds.top = analogStickLBounds.bottom - buttonHeight;
        }


        return analogStickLBounds;
    }

    /**
     * In landscape the right stick sits left of Y with a viewWidth / 30 gap and copies the left
     * stick's top so both sticks are level. Otherwise it is centred under X and rests on Select's
     * top like the left stick.
     */
    private Rect getAnalogStickRBounds()
    {
        Rect analogStickRBounds = new Rect();
        Rect analogStickLBounds = getAnalogStickLBounds();
        Rect buttonYBounds = getButtonYBounds();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.input_btn_stick_bg, opts);
        int buttonWidth = (int) (opts.outWidth * scaleFactor * 0.7);
        int buttonHeight = (int) (opts.outHeight * scaleFactor * 0.7);

        if (context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE)
        {
            analogStickRBounds.right = buttonYBounds.left - viewWidth / 30;
            analogStickRBounds.left = analogStickRBounds.right - buttonWidth;
            analogStickRBounds.top = analogStickLBounds.top;
            analogStickRBounds.bottom = analogStickRBounds.top + buttonHeight;
        }
        else
        {
            Rect buttonXBounds = getButtonXBounds();
            // X.right minus half its width is X's centre: right 1676 and width 180 give 1586.
            analogStickRBounds.left = buttonXBounds.right - buttonXBounds.width()/2 - buttonWidth / 2;
            analogStickRBounds.right = analogStickRBounds.left + buttonWidth;
            analogStickRBounds.bottom = getSelectBounds().top;
            analogStickRBounds.top = analogStickRBounds.bottom - buttonHeight;
        }

        return analogStickRBounds;
    }

    /**
     * Centred horizontally with 20 px between its bottom and Start's top. It ignores
     * hasSelectButton, so it stays centred even when Start is off-centre.
     */
    private Rect getMicBounds()
    {
        Rect micBounds = new Rect();
        Rect startBounds = getStartBounds();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.input_btn_mic, opts);
        int buttonWidth = (int) (opts.outWidth * scaleFactor);
        int buttonHeight = (int) (opts.outHeight * scaleFactor);

        micBounds.left = viewWidth / 2 - buttonWidth / 2;
        micBounds.right = micBounds.left + buttonWidth;
        micBounds.bottom = startBounds.top - 20;
        micBounds.top = micBounds.bottom - buttonHeight;

        return micBounds;
    }

    /**
     * Centred on the mic. NES stacks it 20 px above the mic; other consoles give it the mic's own
     * bottom, so the two share one slot.
     */
    private Rect getMacroBounds()
    {
        Rect macroBounds = new Rect();
        Rect micBounds = getMicBounds();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.input_btn_macro, opts);
        int buttonWidth = (int) (opts.outWidth * scaleFactor);
        int buttonHeight = (int) (opts.outHeight * scaleFactor);

        macroBounds.left = micBounds.left + micBounds.width()/2 - buttonWidth / 2;
        macroBounds.right = macroBounds.left + buttonWidth;
        if (platformConfig.isCurrentConsole("NES"))
        {
            macroBounds.bottom = micBounds.top - 20;
        }
        else
        {
            macroBounds.bottom = micBounds.bottom;
        }
        macroBounds.top = macroBounds.bottom - buttonHeight;

        return macroBounds;
    }

    /**
     * Top-right corner at y 0, using the same viewWidth / 30 right margin as A and R.
     */
    private Rect getOptionMenuBounds()
    {
        Rect optionMenuBounds = new Rect();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu, opts);
        int buttonWidth = (int) (opts.outWidth * scaleFactor);
        int buttonHeight = (int) (opts.outHeight * scaleFactor);

        optionMenuBounds.left = viewWidth - buttonWidth - viewWidth / 30;
        optionMenuBounds.right = optionMenuBounds.left + buttonWidth;
        optionMenuBounds.top = 0;
        optionMenuBounds.bottom = optionMenuBounds.top + buttonHeight;

        return optionMenuBounds;
    }

    /**
     * Top-left corner at y 0, using the left margin shared by L and the D-pad.
     */
    private Rect getSpeedyPlayBounds()
    {
        Rect speedyPlayBounds = new Rect();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_fast_forward, opts);
        int buttonWidth = (int) (opts.outWidth * scaleFactor);
        int buttonHeight = (int) (opts.outHeight * scaleFactor);

        speedyPlayBounds.left = viewWidth / 30;
        speedyPlayBounds.right = speedyPlayBounds.left + buttonWidth;
        speedyPlayBounds.top = 0 ;
        speedyPlayBounds.bottom = speedyPlayBounds.top + buttonHeight;

        return speedyPlayBounds;
    }

    /**
     * Anything other than landscape, including an undefined orientation, maps to PORTRAIT for the
     * saved-layout lookup.
     */
    private LayoutPrefs.Orientation getOrientation()
    {
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? LayoutPrefs.Orientation.PORTRAIT : LayoutPrefs.Orientation.LANDSCAPE;
    }
}
