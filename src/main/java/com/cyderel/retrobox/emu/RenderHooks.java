/*
 * Builds the on-screen virtual gamepad for the current console and turns touches, physical keys,
 * pad states and analog values into the key bit mask and stick values sent to EmuDispatcher. The
 * constructor reads ConsoleSettings and preferences to choose which buttons, d-pads and sticks
 * exist, then loads their bitmaps and sets alpha, repeat and vibration settings. The rendering
 * side calls onTexturesCreated, onSurfaceSizeChanged and onDrawOverlay, and release at the end.
 * handleTouchEvent feeds TouchTracker and runs processInput, which rebuilds the touch bits for the
 * selected player and sets the macro, menu and fast-forward request flags. flushPadState merges
 * every input mask for one player, applies turbo to A, B, X and Y, and sends the result.
 */
package com.cyderel.retrobox.emu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;

import com.epsxe.ePSXe_mk3.R;
import com.cyderel.retrobox.EmuDispatcher;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.touch.TouchTracker;

import java.util.ArrayList;

public class RenderHooks {

    private final String TAG = RenderHooks.class.getSimpleName();
    private Context context;
    private TouchTracker touchTracker;
    private SharedPreferences prefs;
    private ConsoleSettings settings;
    /**
     * Holds "auto_hide", "always_hide" or "always_show". Outside always_hide a touch shows the
     * overlay, and outside always_show physical keys, pad states and analog input hide it.
     */
    private String autoHideMode;
    /**
     * Each *WasPressed flag keeps whether its button was touched on the previous processInput
     * call, so the matching *Tapped flag can be set on the change from released to pressed.
     */
    private boolean macroWasPressed;
    private boolean macroTapped;
    private boolean menuWasPressed;
    private boolean menuTapped;
    private boolean fastForwardWasPressed;
    private boolean fastForwardTapped;
    /**
     * In "hold" mode a fast-forward request is raised both when the button is pressed and when it
     * is released. Any other value raises it only on the press.
     */
    private String fastForwardMode;
    /**
     * When true, the shoulder buttons latch: one tap turns the bit on and the next tap turns it
     * off.
     */
    private boolean lrToggleMode;
    /**
     * Bits from the on-screen overlay, rebuilt by processInput for playerIndex on every touch
     * event. Each per-player array below has two entries, so the player index must be 0 or 1.
     */
    private int[] keyMasks;
    /**
     * Bits from physical keys. pressButton sets them and releaseButton clears them.
     */
    private int[] physicalKeyMasks;
    /**
     * Bits added by setMacroButtons, kept until clearButtons.
     */
    private int[] touchMasks;
    /**
     * Whole mask replaced by each setPadState call.
     */
    private int[] extraMasks;
    /**
     * Per player: left X, left Y, right X, right Y, each on a 0..255 scale with 127 as the centre.
     */
    private int[][] analogAxes;
    /**
     * The mask last sent for each player. flushPadState keeps the A/B/X/Y bits from the previous
     * call so turbo can flip them over time.
     */
    private int[] outputMasks;
    private ArrayList<ButtonOverlay> buttons;
    private ArrayList<DpadOverlay> pads;
    private Vibrator vibrator;
    /**
     * Vibration length in milliseconds. Zero turns vibration off, and vibrate also uses the value
     * to set the minimum gap between pulses.
     */
    private int vibrateStrength;
    /**
     * Time in milliseconds of the last pulse, used by vibrate to space pulses.
     */
    private long lastVibrateTime;
    /**
     * Chooses which player's keyMasks and analogAxes processInput writes.
     */
    private int playerIndex;
    // 动作按钮按键区域定义
    private ButtonOverlay buttonA;
    private ButtonOverlay buttonB;
    /**
     * buttonX and buttonY stay null on consoles without X/Y buttons, so every use of them checks
     * for null first.
     */
    private ButtonOverlay buttonX;
    private ButtonOverlay buttonY;
    /**
     * The has*Stick flags can be cleared by reloadButtonLayout while the stick objects remain.
     * Every stick call in this class is gated by the flag, not by a null check.
     */
    private boolean hasLeftStick;
    private DirectionalPad leftStick;
    private boolean hasRightStick;
    private DirectionalPad rightStick;
    /**
     * Set by the first setAnalogStick call and never set back to false after the constructor.
     * While true, flushPadState sends stick values even when no stick overlay exists.
     */
    private boolean analogActive;
    /**
     * When true, processInput maps touches inside the game picture to NDS touch coordinates.
     */
    private boolean touchEnabled;

    public RenderHooks(Context context, float density) {
        this.context = context;
        touchTracker = new TouchTracker(this.context);
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        settings = new ConsoleSettings(context);
        autoHideMode = "auto_hide";
        macroWasPressed = false;
        macroTapped = false;
        menuWasPressed = false;
        menuTapped = false;
        fastForwardWasPressed = false;
        fastForwardTapped = false;
        fastForwardMode = "hold";
        lrToggleMode = false;
        keyMasks = new int[2];
        physicalKeyMasks = new int[2];
        touchMasks = new int[2];
        extraMasks = new int[2];
        analogAxes = new int[2][4];
        outputMasks = new int[2];
        // Every stick axis starts at the centre value 127, so the first flushPadState call sends a
        // neutral stick.
        for (int i = 0; i < 2; i++) {
            keyMasks[i] = 0;
            touchMasks[i] = 0;
            extraMasks[i] = 0;
            analogAxes[i][0] = 127; //左摇杆
            analogAxes[i][1] = 127;
            analogAxes[i][2] = 127; //右摇杆
            analogAxes[i][3] = 127;
            outputMasks[i] = 0;
        }

        buttons = new ArrayList<ButtonOverlay>();
        pads = new ArrayList<DpadOverlay>();
        playerIndex = 0; //玩家P1

        // The fourth argument becomes the button's keyCode bit: A is 1, B is 2 and Start is 4. The
        // third argument matches the type numbers that setRepeatEnabled and isRepeatEnabled accept
        // (0, 1, 12, 13).
        buttonA = new ButtonOverlay(this.context, density, 0, 1, settings.getButtonIcon(0, false), settings.getButtonIcon(0, true));
        buttonB = new ButtonOverlay(this.context, density, 1, 2, settings.getButtonIcon(1, false), settings.getButtonIcon(1, true));
        ButtonOverlay buttonStart = new ButtonOverlay(this.context, density, 2, 4, R.drawable.input_btn_start, R.drawable.input_btn_start_o);
        buttons.add(buttonA);
        buttons.add(this.buttonB);
        buttons.add(buttonStart);
        DpadOverlay padCross = new DpadOverlay(this.context, density, 16, new int[]{R.drawable.input_btn_dpad, R.drawable.input_btn_dpad_up_o, R.drawable.input_btn_dpad_right_o, R.drawable.input_btn_dpad_down_o, R.drawable.input_btn_dpad_left_o, R.drawable.input_btn_dpad_up_right_o, R.drawable.input_btn_dpad_down_right_o, R.drawable.input_btn_dpad_down_left_o, R.drawable.input_btn_dpad_up_left_o});
        pads.add(padCross);

        // The A+B button's keyCode 3 is A's bit OR B's bit. applyVpadAlpha draws it with alpha 0.
        // It is added after A and B, so processInput has already checked them when it reaches it
        // and can skip it while either one is held.
        if (prefs.getBoolean("checkbox_input_ab_detect_key", true)) {
            ButtonOverlay buttonAB = new ButtonOverlay(this.context, density, 28, 3, settings.getButtonIcon(28, false), settings.getButtonIcon(28, true));
            buttons.add(buttonAB);
        }

        if (settings.isCurrentConsole("WSC")) {
            DpadOverlay pad2Cross = new DpadOverlay(this.context, density, 17, new int[]{R.drawable.input_btn_dpad, R.drawable.input_btn_dpad_up_o, R.drawable.input_btn_dpad_right_o, R.drawable.input_btn_dpad_down_o, R.drawable.input_btn_dpad_left_o, R.drawable.input_btn_dpad_up_right_o, R.drawable.input_btn_dpad_down_right_o, R.drawable.input_btn_dpad_down_left_o, R.drawable.input_btn_dpad_up_left_o});
            pads.add(pad2Cross);
        }

        if (settings.hasSelectButton()) {
            ButtonOverlay buttonSelect = new ButtonOverlay(this.context, density, 3, 8, R.drawable.input_btn_select, R.drawable.input_btn_select_o);
            buttons.add(buttonSelect);
        }
        // Mega Drive is excluded here because its X and Y are created in the 6-button branch
        // below. This keeps the two branches from both adding X/Y to the list.
        if (!settings.isCurrentConsole("MD") && settings.hasXYButtons()) {
            this.buttonX = new ButtonOverlay(this.context, density, 12, 4096, settings.getButtonIcon(12, false), settings.getButtonIcon(12, true));
            this.buttonY = new ButtonOverlay(this.context, density, 13, 8192, settings.getButtonIcon(13, false), settings.getButtonIcon(13, true));
            buttons.add(this.buttonX);
            buttons.add(this.buttonY);
        }
        if (settings.hasLRButtons()) {
            ButtonOverlay buttonL = new ButtonOverlay(this.context, density, 14, 16384, settings.getButtonIcon(14, false), settings.getButtonIcon(14, true));
            ButtonOverlay buttonR = new ButtonOverlay(this.context, density, 15, 32768, settings.getButtonIcon(15, false), settings.getButtonIcon(15, true));
            buttons.add(buttonL);
            buttons.add(buttonR);
        }

        // On Mega Drive the X/Y turbo support in flushPadState exists only when the 6-button pad
        // preference is on, since buttonX/buttonY stay null otherwise.
        if (settings.isMegaDrive()) {
            ButtonOverlay buttonModeMd = new ButtonOverlay(this.context, density, 24, 65536, R.drawable.input_btn_c, R.drawable.input_btn_c_o);
            buttons.add(buttonModeMd);
            if (prefs.getBoolean("key_checkbox_core_6button_pad_md", true)) {
                ButtonOverlay buttonZ = new ButtonOverlay(this.context, density, 25, 131072, R.drawable.input_btn_z, R.drawable.input_btn_z_o);
                this.buttonX = new ButtonOverlay(this.context, density, 12, 4096, settings.getButtonIcon(12, false), settings.getButtonIcon(12, true));
                this.buttonY = new ButtonOverlay(this.context, density, 13, 8192, settings.getButtonIcon(13, false), settings.getButtonIcon(13, true));
                buttons.add(this.buttonX);
                buttons.add(this.buttonY);
                buttons.add(buttonZ);
            }
        }

        if (settings.isCurrentConsole("PSX")) {
            ButtonOverlay buttonL2 = new ButtonOverlay(this.context, density, 26, 262144, R.drawable.input_btn_l2, R.drawable.input_btn_l2_o);
            ButtonOverlay buttonR2 = new ButtonOverlay(this.context, density, 27, 524288, R.drawable.input_btn_r2, R.drawable.input_btn_r2_o);
            buttons.add(buttonL2);
            buttons.add(buttonR2);
            if (prefs.getBoolean("key_checkbox_input_l3r3_psx", false)) {
                ButtonOverlay buttonL3 = new ButtonOverlay(this.context, density, 29, 1048576, R.drawable.input_btn_l3, R.drawable.input_btn_l3_o);
                ButtonOverlay buttonR3 = new ButtonOverlay(this.context, density, 30, 2097152, R.drawable.input_btn_r3, R.drawable.input_btn_r3_o);
                buttons.add(buttonL3);
                buttons.add(buttonR3);
            }
        }

        // Left stick defaults: consoles with an analog stick get one unless the preference turns
        // it off. The PSX preference defaults to off and the PSP preference to on. Other analog
        // consoles have no preference and always get it.
        if (settings.hasAnalogStick()) {
            this.hasLeftStick = true;
            if (settings.isCurrentConsole("PSX")) {
                this.hasLeftStick = prefs.getBoolean("key_checkbox_input_analog_stick_l_psx", false);
            } else if (settings.isCurrentConsole("PSP")) {
                this.hasLeftStick = prefs.getBoolean("key_checkbox_input_analog_stick_l_psp", true);
            }
        } else {
            this.hasLeftStick = false;
        }
        if (this.hasLeftStick) {
            this.leftStick = new DirectionalPad(this.context, density, 32, new int[]{R.drawable.input_btn_stick_bg, R.drawable.input_btn_stick});
        }

        // Only consoles for which isPsx() is true get a right stick. On PSX it is controlled by a
        // preference that defaults to off.
        if (settings.isPsx()) {
            this.hasRightStick = true;
            if (settings.isCurrentConsole("PSX")) {
                this.hasRightStick = prefs.getBoolean("key_checkbox_input_analog_stick_r_psx", false);
            }
        } else {
            this.hasRightStick = false;
        }
        if (this.hasRightStick) {
            this.rightStick = new DirectionalPad(this.context, density, 33, new int[]{R.drawable.input_btn_stick_bg, R.drawable.input_btn_stick});
        }
        if (settings.isCurrentConsole("N64")) {
            // The N64 trigger reuses bit 262144, the same as the PSX L2 button. processInput
            // therefore treats it as a shoulder button for the L/R toggle mode.
            ButtonOverlay buttonC1 = new ButtonOverlay(this.context, density, 34, 256, R.drawable.input_btn_c1, R.drawable.input_btn_c1_o);
            ButtonOverlay buttonC2 = new ButtonOverlay(this.context, density, 35, 512, R.drawable.input_btn_c2, R.drawable.input_btn_c2_o);
            ButtonOverlay buttonC3 = new ButtonOverlay(this.context, density, 36, 1024, R.drawable.input_btn_c3, R.drawable.input_btn_c3_o);
            ButtonOverlay buttonC4 = new ButtonOverlay(this.context, density, 37, 2048, R.drawable.input_btn_c4, R.drawable.input_btn_c4_o);
            ButtonOverlay buttonTL = new ButtonOverlay(this.context, density, 38, 262144, R.drawable.input_btn_z_trigger, R.drawable.input_btn_z_trigger_o);
            buttons.add(buttonC1);
            buttons.add(buttonC2);
            buttons.add(buttonC3);
            buttons.add(buttonC4);
            buttons.add(buttonTL);
        }
        if (settings.isCurrentConsole("NES") && prefs.getBoolean("key_checkbox_core_enable_mic_nes", false)) {
            // The microphone button uses the top bit, Integer.MIN_VALUE, so its keyCode is
            // negative.
            ButtonOverlay buttonMic = new ButtonOverlay(this.context, density, 31, Integer.MIN_VALUE, R.drawable.input_btn_mic, R.drawable.input_btn_mic_o);
            buttons.add(buttonMic);
        }
        if (prefs.getBoolean(settings.appendConsoleSuffix("key_checkbox_input_enable_macro"), false)) {
            // A keyCode of 0 adds nothing to the masks. processInput uses this button only to
            // update macroTapped.
            ButtonOverlay buttonMC = new ButtonOverlay(this.context, density, 39, 0, R.drawable.input_btn_macro, R.drawable.input_btn_macro_o);
            buttons.add(buttonMC);
        }
        if (prefs.getBoolean("checkbox_show_game_menu", true)) {
            // The menu bit 1073741824 and the fast-forward bit 536870912 are only matched in
            // processInput to set request flags. Those branches never add them to keyMasks.
            ButtonOverlay buttonMenu = new ButtonOverlay(this.context, density, 23, 1073741824, R.drawable.ic_menu, R.drawable.ic_menu);
            buttons.add(buttonMenu);
        }
        if (prefs.getBoolean("key_checkbox_show_fast_forward", true)) {
            ButtonOverlay buttonFF = new ButtonOverlay(this.context, density, 21, 536870912, R.drawable.btn_fast_forward, R.drawable.btn_fast_forward);
            buttons.add(buttonFF);
        }

        // The preference default, "toggle", replaces the "hold" set in the field setup earlier, so
        // a fresh install reports fast forward only on presses.
        this.fastForwardMode = prefs.getString("key_list_fast_forward_type", "toggle");
        this.lrToggleMode = prefs.getString("key_list_lr_button_mode", "hold").equals("toggle");
        this.analogActive = false;
        this.touchEnabled = (settings.isCurrentConsole("NDS") && prefs.getBoolean("key_checkbox_input_enable_touch_input_nds", true));
        autoHideMode = prefs.getString("key_list_auto_hide_virtual_input", "auto_hide");
        // Runs after every overlay and both stick flags are set, because it only reaches the
        // objects that exist by then.
        applyVpadAlpha();
        readVibrationSettings();

        // Every button and d-pad loads its bitmaps and starts visible. The modes checked below may
        // hide them again.
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).loadBitmaps();
            buttons.get(i).visible = true;
        }
        for (int i = 0; i < pads.size(); i++) {
            pads.get(i).loadBitmaps();
            pads.get(i).visible = true;
        }
        if (this.hasLeftStick) {
            this.leftStick.loadBitmaps();
            this.leftStick.visible = true;
            if (settings.isCurrentConsole("PSX")) {
                // PSX sticks get a tolerance of 40. Other consoles keep whatever DirectionalPad
                // uses by default.
                this.leftStick.setTolerance(40);
            }
        }
        if (this.hasRightStick) {
            this.rightStick.loadBitmaps();
            this.rightStick.visible = true;
            if (settings.isCurrentConsole("PSX")) {
                this.rightStick.setTolerance(40);
            }
        }
        // always_hide starts hidden. handleTouchEvent never reveals the overlay in this mode.
        if (this.autoHideMode.equals("always_hide")) {
            setButtonsVisible(false);
        }
        // Runs after buttonX and buttonY have been decided, since it skips whichever of them is
        // null.
        readRepeatSettings();

        // Runs last so that VR mode can hide the overlay after everything above has made it
        // visible.
        applyVrSettings();
    }


    /**
     * Re-reads the stick and NDS touch preferences without rebuilding any overlay, so only the
     * flags change. Only the PSX stick preferences are read again. Any other analog console keeps
     * its left stick whenever the object exists.
     */
    public void reloadButtonLayout() {
        // 设置虚拟按键的数量
        if (settings.hasAnalogStick()) {
            hasLeftStick = true;
            if (settings.isCurrentConsole("PSX")) {
                hasLeftStick = prefs.getBoolean("key_checkbox_input_analog_stick_l_psx", false);
            }
            // A stick that the overlay was built without (off at start) stays off until the next session.
            hasLeftStick = hasLeftStick && leftStick != null;
        }

        if (settings.isPsx()) {
            hasRightStick = true;
            if (settings.isCurrentConsole("PSX")) {
                hasRightStick = prefs.getBoolean("key_checkbox_input_analog_stick_r_psx", false);
            }
            hasRightStick = hasRightStick && rightStick != null;
        }

        touchEnabled = (settings.isCurrentConsole("NDS") && prefs.getBoolean("key_checkbox_input_enable_touch_input_nds", true));
    }

    /**
     * Also saves the choice, so reloadButtonLayout and later sessions pick it up.
     */
    public void setTouchInputEnabled(boolean flag) {
        touchEnabled = flag;

        // SharedPreferences.apply writes the value in the background. The in-memory flag above
        // takes effect at once.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("key_checkbox_input_enable_touch_input_nds", flag);
        editor.apply();

    }

    public boolean isTouchInputEnabled() {
        return touchEnabled;
    }

    /**
     * Always returns true, reporting the event as handled. The overlay is shown before the touch
     * is processed unless the mode is always_hide.
     */
    public boolean handleTouchEvent(MotionEvent evt) {
        if (!this.autoHideMode.equals("always_hide")) {
            setButtonsVisible(true);
        }
        // The tracker must take in the event first, because processInput reads the pointer
        // positions it keeps.
        this.touchTracker.onTouchEvent(evt);
        processInput();
        return true;
    }

    /**
     * Uploads textures for every button and pad, and for a stick only while its has*Stick flag is
     * set.
     */
    public void onTexturesCreated() {
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).uploadTextures();
        }
        for (int i = 0; i < pads.size(); i++) {
            pads.get(i).uploadTextures();
        }
        if (hasLeftStick) {
            leftStick.uploadTextures();
        }
        if (hasRightStick) {
            rightStick.uploadTextures();
        }
    }

    /**
     * Deletes the same set of textures that onTexturesCreated uploads, with sticks gated by their
     * current flags.
     */
    public void onTexturesReleased() {
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).deleteTextures();
        }
        for (int i = 0; i < pads.size(); i++) {
            pads.get(i).deleteTextures();
        }
        if (hasLeftStick) {
            leftStick.deleteTextures();
        }
        if (hasRightStick) {
            rightStick.deleteTextures();
        }
    }

    /**
     * Draws buttons, then d-pads, then the sticks that are enabled. Hidden overlays are still
     * called, and their own visible field decides what appears.
     */
    public void onDrawOverlay() {
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).draw();
        }
        for (int i = 0; i < pads.size(); i++) {
            pads.get(i).draw();
        }
        if (hasLeftStick) {
            leftStick.draw();
        }
        if (hasRightStick) {
            rightStick.draw();
        }
    }

    /**
     * Passes the new surface size to every overlay so each can place itself on the new surface.
     */
    public void onSurfaceSizeChanged(int width, int height) {
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).setScreenSize(width, height);
        }
        for (int i = 0; i < pads.size(); i++) {
            pads.get(i).setScreenSize(width, height);
        }
        if (hasLeftStick) {
            leftStick.setScreenSize(width, height);
        }
        if (hasRightStick) {
            rightStick.setScreenSize(width, height);
        }
    }

    /**
     * Takes effect from the next processInput call. The value indexes two-entry arrays, so it must
     * be 0 or 1.
     */
    public void setPlayer(int player) {
        playerIndex = player;
    }

    public int getPlayer() {
        return playerIndex;
    }

    /**
     * Bits accumulate until clearButtons resets them. The player index must be 0 or 1, the size
     * of all per-player arrays.
     */
    public void setMacroButtons(int player, int mask) {
        touchMasks[player] |= mask;
    }

    /**
     * Clears only the bits added through setMacroButtons. Physical, pad and touch bits are kept.
     */
    public void clearButtons(int player) {
        touchMasks[player] = 0;
    }

    /**
     * Bits are ORed in and stay set until releaseButton clears them. Any physical press hides the
     * overlay unless the mode is always_show.
     */
    public void pressButton(int player, int mask) {
        physicalKeyMasks[player] |= mask;
        if (!autoHideMode.equals("always_show")) {
            setButtonsVisible(false);
        }
    }

    /**
     * Replaces the player's whole pad mask rather than adding to it, so a mask of 0 releases
     * everything set this way.
     */
    public void setPadState(int player, int mask) {
        extraMasks[player] = mask;
        if (!autoHideMode.equals("always_show")) {
            setButtonsVisible(false);
        }
    }

    /**
     * Clears only the given bits. Other held physical keys stay set.
     */
    public void releaseButton(int player, int mask) {
        physicalKeyMasks[player] &= ~mask;
    }

    /**
     * Axis values are expected in -1..1. Values within 0.1 of zero become 0. Each axis then maps
     * to (int)(axis*127)+127. For example, 0.5 gives 63+127=190 and -0.5 gives -63+127=64. The id
     * selects the left (32) or right (33) stick slots, matching the ids given to the
     * DirectionalPad constructors. Any other id changes only analogActive.
     */
    public boolean setAnalogStick(int player, int id, float axisX, float axisY) {
        this.analogActive = true;
        int deadX = 0;
        int deadY = 0;
        if ((-0.1 < axisX && axisX < 0.1)) {
            deadX = 1;
        }
        if ((-0.1 < axisY && axisY < 0.1)) {
            deadY = 1;
        }
        if (deadX == 1) {
            axisX = 0;
        }
        if (deadY == 1) {
            axisY = 0;
        }
        if (id == 32) {
            analogAxes[player][0] = (int) (axisX * 127.0F) + 127;
            analogAxes[player][1] = (int) (axisY * 127.0F) + 127;
            // Results above 250 snap to 255. For example, 0.98 gives 124+127=251, which becomes
            // 255, and full deflection 1.0 gives 254, which also becomes 255. The low end reaches
            // 0 at -1.0 with no snapping.
            if (analogAxes[player][0] > 250) {
                analogAxes[player][0] = 255;
            }
            if (analogAxes[player][1] > 250) {
                analogAxes[player][1] = 255;
            }
        } else if (id == 33) {
            analogAxes[player][2] = (int) (axisX * 127.0F) + 127;
            analogAxes[player][3] = (int) (axisY * 127.0F) + 127;
            if (analogAxes[player][2] > 250) {
                analogAxes[player][2] = 255;
            }
            if (analogAxes[player][3] > 250) {
                analogAxes[player][3] = 255;
            }
        }
        // Returns true, and hides the overlay unless the mode is always_show, only when both axes
        // are outside the dead zone. For example, (0.5, 0.05) updates the stick but returns false.
        if (deadX == 0 && deadY == 0) {
            if (!autoHideMode.equals("always_show")) {
                setButtonsVisible(false);
            }
            return true;
        }
        return false;
    }

    /**
     * Combines the overlay, physical, pad and macro masks for the player. Bits of buttons without
     * turbo pass straight through. A, B and, when present, X and Y go through the turbo logic
     * below, which needs the previous output.
     */
    public void flushPadState(int player) {
        int inputMasks = keyMasks[player] | physicalKeyMasks[player] | extraMasks[player] | touchMasks[player];
        int monitorKeyMask = 0;
        ButtonOverlay[] monitorButtons;
        if (this.buttonX == null || this.buttonY == null) {
            monitorKeyMask = this.buttonA.keyCode | this.buttonB.keyCode;
            monitorButtons = new ButtonOverlay[]{this.buttonA, this.buttonB};
        } else {
            monitorKeyMask = this.buttonA.keyCode | this.buttonB.keyCode | this.buttonX.keyCode | this.buttonY.keyCode;
            monitorButtons = new ButtonOverlay[]{this.buttonA, this.buttonB, this.buttonX, this.buttonY};
        }
        // Keeps the monitored A/B/X/Y bits from the previous output and copies every other bit
        // from this call's input.
        outputMasks[player] &= monitorKeyMask;
        outputMasks[player] |= (~monitorKeyMask) & inputMasks;

        for (ButtonOverlay button : monitorButtons) {
            if (!button.active) {
                outputMasks[player] &= ~button.keyCode;
                outputMasks[player] |= button.keyCode & inputMasks;
                // -1 marks "not yet held", so the next press starts with the bit on. Without turbo
                // the bit simply follows the input.
                button.repeatCounters[player] = -1;
            } else {
                // repeatRate is clamped to 2..30 by readRepeatSettings, so totalNum is 15 down to 1
                // calls per toggle. For example, rate 2 flips the bit every 15 calls and rate 30
                // flips it on every call.
                int totalNum = 30 / button.repeatRate;
                // While held with turbo on, the first call turns the bit on and sets the counter
                // to 0. Later calls count up to totalNum-1 and then flip the bit. With rate 10,
                // totalNum is 3: on at call 1, off at call 4, on at call 7.
                if ((button.keyCode & inputMasks) > 0) {
                    if (button.repeatCounters[player] == -1) {
                        outputMasks[player] |= button.keyCode;
                        button.repeatCounters[player] = 0;
                    }
                    else if (button.repeatCounters[player] == totalNum - 1) {
                        if ((outputMasks[player] & button.keyCode) > 0) {
                            outputMasks[player] &= ~button.keyCode;
                        } else {
                            outputMasks[player] |= button.keyCode;
                        }
                        button.repeatCounters[player] = 0;
                    } else {
                        button.repeatCounters[player] += 1;
                    }
                } else {
                    // Releasing the button clears its bit at once and resets the counter, so the
                    // next press starts turned on.
                    outputMasks[player] &= ~button.keyCode;
                    button.repeatCounters[player] = -1;
                }
            }
        }
        EmuDispatcher.setKeyState(player, outputMasks[player]);
        // Stick values are sent only when a stick overlay exists or setAnalogStick has been called at
        // least once.
        if (this.hasLeftStick || this.hasRightStick || this.analogActive) {
            EmuDispatcher.inputAnalogStick(player, analogAxes[player][0], analogAxes[player][1], analogAxes[player][2], analogAxes[player][3]);
        }
    }

    /**
     * Type numbers 0, 1, 12 and 13 match the third constructor argument of A, B, X and Y. For X or
     * Y on a console without them the call does nothing, and any other number is only logged.
     */
    public void setRepeatEnabled(int type, boolean mode) {
        switch (type) {
            case 0:
                buttonA.active = mode;
                break;
            case 1:
                buttonB.active = mode;
                break;
            case 12:
                if (buttonX != null) {
                    buttonX.active = mode;
                }
                break;
            case 13:
                if (buttonY != null) {
                    buttonY.active = mode;
                }
                break;
            default:
                Log.e(TAG, "argument error in setAutoRepeatOn()");
        }
    }

    /**
     * Returns false when X or Y does not exist and for unknown types, the same as for a button
     * with turbo off.
     */
    public boolean isRepeatEnabled(int type) {
        switch (type) {
            case 0:
                return buttonA.active;
            case 1:
                return buttonB.active;
            case 12:
                if (buttonX != null) {
                    return buttonX.active;
                }
                break;
            case 13:
                if (buttonY != null) {
                    return buttonY.active;
                }
                break;
            default:
                Log.e(TAG, "argument error in getAutoRepeatOnStatus()");

        }
        return false;
    }

    /**
     * The request flags describe only the latest touch event. Each is true for the single
     * processInput call that saw the press and false again on the next event.
     */
    public boolean isMacroRequested() {
        return macroTapped;
    }

    public boolean isMenuRequested() {
        return menuTapped;
    }

    public boolean isFastForwardRequested() {
        return fastForwardTapped;
    }

    /**
     * Frees the bitmaps loaded by the constructor. A stick is skipped while its has*Stick flag is
     * off.
     */
    public void release() {
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).recycleBitmaps();
        }
        for (int i = 0; i < pads.size(); i++) {
            pads.get(i).recycleBitmaps();
        }
        if (hasLeftStick) {
            leftStick.recycleBitmaps();
        }
        if (hasRightStick) {
            rightStick.recycleBitmaps();
        }
    }

    /**
     * The vibrator service is fetched even when vibration is off. vibrate then checks the strength
     * before using it.
     */
    private void readVibrationSettings() {
        boolean checkboxTouchVibrate = prefs.getBoolean("key_checkbox_touch_vibrate", false);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (checkboxTouchVibrate) {
            vibrateStrength = prefs.getInt("key_input_vibrate_adjust", 40);
        } else {
            vibrateStrength = 0;
        }
    }

    /**
     * In cardboard VR mode the overlay starts hidden unless the mode is always_show. A touch can
     * still show it again in auto_hide mode.
     */
    private void applyVrSettings() {
        boolean cardboardMode = prefs.getBoolean("key_cb_vr_enable", false);
        if (!cardboardMode) {
            return;
        }
        if (!this.autoHideMode.equals("always_show")) {
            setButtonsVisible(false);
        }
    }

    /**
     * Changes only the visible fields. Sticks turned off by their flag are left unchanged.
     */
    private void setButtonsVisible(boolean flag) {
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).visible = flag;
        }
        for (int i = 0; i < pads.size(); i++) {
            pads.get(i).visible = flag;
        }
        if (hasLeftStick) {
            leftStick.visible = flag;

        }
        if (hasRightStick) {
            rightStick.visible = flag;
        }
    }

    /**
     * Turns the 0..100 percentage into 0..255 with integer division. For example, 100 gives 255
     * and 50 gives 12750/100=127.
     */
    private void applyVpadAlpha() {
        int alpha = prefs.getInt("pref_vpad_alpha_key", 100) * 255 / 100;
        for (int i = 0; i < buttons.size(); i++) {
            // the A+B button stays invisible
            if (buttons.get(i).keyCode == 3) {
                buttons.get(i).alpha = 0;
            } else {
                buttons.get(i).alpha = alpha;
            }
        }
        for (int i = 0; i < pads.size(); i++) {
            pads.get(i).alpha = alpha;
        }
        if (hasLeftStick) {
            leftStick.alpha = alpha;

        }
        if (hasRightStick) {
            rightStick.alpha = alpha;
        }
    }

    private void readRepeatSettings() {
        int repeat;
        // Each repeat setting is clamped to 2..30 because flushPadState divides 30 by it.
        repeat = prefs.getInt("key_input_a_repeat", 2);
        if (repeat < 2) {
            repeat = 2;
        }
        if (repeat > 30) {
            repeat = 30;
        }
        this.buttonA.repeatRate = repeat;
        repeat = prefs.getInt("key_input_b_repeat", 2);
        if (repeat < 2) {
            repeat = 2;
        }
        if (repeat > 30) {
            repeat = 30;
        }
        this.buttonB.repeatRate = repeat;
        // X and Y exist only on some consoles, so their settings are read only when the buttons
        // were created.
        if (this.buttonX != null) {
            repeat = prefs.getInt("key_input_x_repeat", 2);
            if (repeat < 2) {
                repeat = 2;
            }
            if (repeat > 30) {
                repeat = 30;
            }
            this.buttonX.repeatRate = repeat;
        }
        if (this.buttonY != null) {
            repeat = prefs.getInt("key_input_y_repeat", 2);
            if (repeat < 2) {
                repeat = 2;
            }
            if (repeat > 30) {
                repeat = 30;
            }
            this.buttonY.repeatRate = repeat;
        }
    }

    /**
     * Rebuilds the current player's touch mask from the tracker's active pointers: buttons first,
     * then d-pads, then the left and right sticks, then NDS screen touches. The order matters
     * because the left stick marks the pointers it claims as consumed, and the right stick then
     * skips them. It vibrates at most once per call.
     */
    private void processInput() {
        int id = playerIndex;
        // The mask starts empty each time, so a touch bit stays set only while a pointer is on its
        // button. The L/R toggle state survives in each button's secondaryPressed flag.
        keyMasks[id] = 0;
        boolean down;
        boolean pressed;
        boolean playVibration = false;
        boolean abPressed = false;
        boolean isMacro;

        for (int i = 0; i < buttons.size(); i++) {
            ButtonOverlay button = buttons.get(i);
            down = button.keyCode == 3;
            isMacro = button.keyCode == 0;
            boolean isFF = button.keyCode == 536870912;
            // 0x000cc000 covers the keyCodes 16384, 32768, 262144 and 524288: the L, R, L2 and R2
            // buttons and the N64 trigger that shares L2's bit.
            boolean isDigitalShoulder = (button.keyCode & 0x000cc000) > 0;
            // the A+B button is skipped once A or B is already held
            if (!down || !abPressed) {
                pressed = false;
                // A button counts as pressed when any active pointer lies inside it. One pointer
                // can press several overlapping buttons.
                for (int j = 0; j < touchTracker.pointers.length; j++) {
                    TouchTracker.TouchPointer pointer = touchTracker.pointers[j];
                    if (pointer.active && button.contains(pointer.posX, pointer.posY)) {
                        pressed = true;
                        break;
                    }
                }

                if (isMacro) {
                    // macroTapped is true only on the event where the press begins, a rising edge, and
                    // false on every following event.
                    this.macroTapped = (!this.macroWasPressed && pressed);
                    this.macroWasPressed = pressed;
                } else if (button.keyCode == 1073741824) {
                    this.menuTapped = (!this.menuWasPressed && pressed);
                    this.menuWasPressed = pressed;
                } else if (isFF) {
                    // In hold mode the release edge raises the flag too. For example, touch gives
                    // true, keep holding gives false, and lift gives true again. In toggle mode
                    // only the touch gives true.
                    this.fastForwardTapped = (!this.fastForwardWasPressed && pressed);
                    if (this.fastForwardMode.equals("hold")) {
                        this.fastForwardTapped = (this.fastForwardTapped || (this.fastForwardWasPressed && !pressed));
                    }
                    this.fastForwardWasPressed = pressed;
                } else if (isDigitalShoulder && this.lrToggleMode) {
                    // button.pressed still holds the previous event's state here, so the latch
                    // flips only on the first event of a new touch, not while the finger stays
                    // down.
                    if (pressed && !button.pressed) {
                        if (!button.secondaryPressed) {

                            keyMasks[id] |= button.keyCode;
                            // vibrate when toggled on
                            button.secondaryPressed = true;
                            playVibration = true;
                        } else {
                            keyMasks[id] &= ~button.keyCode;
                            button.secondaryPressed = false;
                        }
                    } else {
                        if (button.secondaryPressed) {
                            keyMasks[id] |= button.keyCode;
                        } else {
                            keyMasks[id] &= ~button.keyCode;
                        }
                    }
                } else {
                    if (pressed) {

                        keyMasks[id] |= button.keyCode;

                        // vibrate if pressed first time
                        if (!button.pressed) {
                            playVibration = true;
                        }

                        // Pressing A (1) or B (2) sets abPressed, so the A+B button after them in
                        // the list is skipped. Pressing A+B instead marks A and B as pressed, so a
                        // touch on A or B in the next event is not treated as a first press for
                        // vibration.
                        if (button.keyCode != 1 && button.keyCode != 2) {
                            if (down) {
                                // the A+B button marks A and B as held
                                buttonA.pressed = true;
                                buttonB.pressed = true;
                            }
                        } else {
                            abPressed = true;
                        }
                    } else {
                        keyMasks[id] &= ~button.keyCode;
                    }
                }
                button.pressed = pressed;
            }
        }

        for (int i = 0; i < this.pads.size(); i++) {
            DpadOverlay pad = this.pads.get(i);
            // The mask from before this event is kept so that a change of direction can trigger
            // vibration.
            int pressedMask = pad.pressedMask;
            down = false;
            boolean noneActive = true;
            // Stops at the first active pointer that lands on the pad. Otherwise the result is
            // that of the last active pointer checked.
            for (int j = 0; j < touchTracker.pointers.length; j++) {
                TouchTracker.TouchPointer pointer = touchTracker.pointers[j]; //多点触摸取值
                if (pointer.active) {
                    down = pad.onTouch(pointer.posX, pointer.posY);
                    noneActive = false;
                    if (down) {
                        break;
                    }
                }
            }
            if (down) {
                // vibrate if pressed first time or pressed direction is changed
                keyMasks[id] |= pad.pressedMask;

                if (pressedMask != pad.pressedMask) {
                    playVibration = true;
                }
            } else {
                // With no active pointer at all, the pad is given (-10, -10), a position outside
                // the surface.
                if (noneActive) {
                    pad.onTouch(-10, -10);
                }
                keyMasks[id] &= ~pad.pressedMask;
                pad.pressedMask = 0;

            }
        }

        // left analog stick
        if (this.hasLeftStick) {
            // A pointer is claimed when updateTouch reports it on the stick. The pointer keeps
            // driving the stick through pointerId even after it leaves the stick's area, until
            // that pointer becomes inactive.
            down = false;
            for (int j = 0; j < touchTracker.pointers.length; j++) {
                TouchTracker.TouchPointer pointer = touchTracker.pointers[j];
                if (pointer.active) {
                    if (leftStick.updateTouch(pointer.posX, pointer.posY) == true) {
                        down = true;
                        touchTracker.pointers[j].consumed = true;
                        leftStick.pointerId = pointer.id;
                        leftStick.updateDirection();
                        break;
                    } else if (leftStick.pointerId == pointer.id) {
                        down = true;
                        touchTracker.pointers[j].consumed = true;
                        leftStick.updateDirection();
                        break;
                    }
                } else if (leftStick.pointerId == pointer.id) {
                    down = false;
                    touchTracker.pointers[j].consumed = false;
                    leftStick.pointerId = -1;
                    break;
                }
            }
            if (down) {
                analogAxes[id][0] = leftStick.getAxisX();
                analogAxes[id][1] = leftStick.getAxisY();
            } else {
                // With no pointer on it, the stick reads centre (127, 127) and its touch state is
                // reset.
                analogAxes[id][0] = 127;
                analogAxes[id][1] = 127;
                leftStick.resetTouch();
            }
        }
        if (this.hasRightStick) {
            down = false;
            for (int j = 0; j < touchTracker.pointers.length; j++) {
                TouchTracker.TouchPointer pointer = touchTracker.pointers[j];
                // Pointers claimed by the left stick are skipped, so one finger never drives both
                // sticks.
                if (pointer.consumed && this.rightStick.pointerId != pointer.id) {
                    continue;
                }
                if (pointer.active) {
                    if (rightStick.updateTouch(pointer.posX, pointer.posY) == true) {
                        down = true;
                        touchTracker.pointers[j].consumed = true;
                        rightStick.pointerId = pointer.id;
                        rightStick.updateDirection();
                        break;
                    } else if (rightStick.pointerId == pointer.id) {
                        down = true;
                        touchTracker.pointers[j].consumed = true;
                        rightStick.updateDirection();
                        break;
                    }
                } else if (rightStick.pointerId == pointer.id) {
                    down = false;
                    touchTracker.pointers[j].consumed = false;
                    rightStick.pointerId = -1;
                    break;
                }
            }
            if (down) {
                analogAxes[id][2] = rightStick.getAxisX();
                analogAxes[id][3] = rightStick.getAxisY();
            } else {
                analogAxes[id][2] = 127;
                analogAxes[id][3] = 127;
                rightStick.resetTouch();
            }
        }

        if (touchEnabled) {
            boolean noneTouched = true;
            // Uses the game picture's rectangle from EmulatorRenderer. Only the first active
            // pointer inside it counts.
            Rect displayRect = EmulatorRenderer.displayRect;
            for (int j = 0; j < touchTracker.pointers.length; j++) {
                TouchTracker.TouchPointer pointer = touchTracker.pointers[j];
                if (pointer.active && displayRect.contains(pointer.posX, pointer.posY)) {
                    // Transform pointer position into local (nds) coordinates
                    int localX = pointer.posX - displayRect.left;
                    int localY = pointer.posY - displayRect.top;
                    // Scales local coordinates to 255 by 192. For example, with a 510 by 384
                    // rectangle, a touch at local (255, 192) becomes (127, 96).
                    int uvX = (int) (localX * (255.0 / displayRect.width()));
                    int uvY = (int) (localY * (192.0 / displayRect.height()));
                    // The touch position goes through the stick call's first two values for player
                    // 0, whatever playerIndex is.
                    EmuDispatcher.inputAnalogStick(0, uvX, uvY, 0, 0);
                    noneTouched = false;
                    break;
                }
            }
            if (noneTouched) {
                // (-1, -1) is sent whenever no active pointer is inside the picture, on every
                // touch event while this mode is on.
                EmuDispatcher.inputAnalogStick(0, -1, -1, 0, 0);
            }
        }
        if (playVibration) {
            vibrate();
        }
    }

    /**
     * Vibrates for vibrateStrength milliseconds, and only if at least five times that has passed
     * since the last pulse. For example, strength 40 gives a 40 ms pulse at most once every 200
     * ms.
     */
    private void vibrate() {
        if (vibrator != null && vibrateStrength != 0) {
            if (System.currentTimeMillis() - lastVibrateTime >= vibrateStrength * 5) {
                vibrator.vibrate(vibrateStrength);
                lastVibrateTime = System.currentTimeMillis();
            }
        }
    }
}
