/*
 * Robolectric tests that input on the game screen changes the core's per-player key bitmask, read
 * through keys(player). The inputs are on-screen touches, gamepad keys and axes, MOGA callbacks,
 * turbo from the controller dialog, NDS touch coordinates and macros. Each test saves its layout
 * or controller mapping first, then starts a game through the shared PlayTest helper and drives
 * input events into SecondActivity. The checks go through waitFor on keys() or coreState(). As the
 * asserted values show, slot n of a mapping sets bit 1 << n: slot 0 gives 1, slot 1 gives 2, slot
 * 7 gives 128.
 */
package com.cyderel.retrobox;

import android.content.DialogInterface;
import android.os.Looper;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.console.LayoutPrefs.Orientation;
import com.cyderel.retrobox.console.LayoutPrefs.ScreenType;
import com.cyderel.retrobox.controller.ControllerDatabase;
import com.cyderel.retrobox.controller.ControllerState;
import com.cyderel.retrobox.controller2.ControllerProfileStore;
import com.cyderel.retrobox.emu.MogaController;
import com.epsxe.ePSXe_mk3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputEvent;

import java.time.Duration;

import static com.cyderel.retrobox.PlayTest.coreState;
import static com.cyderel.retrobox.PlayTest.idle;
import static com.cyderel.retrobox.PlayTest.keys;
import static com.cyderel.retrobox.PlayTest.surface;
import static com.cyderel.retrobox.PlayTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Input on the game screen reaching the core's key state (setKeyState) for the right player. */
@RunWith(RobolectricTestRunner.class)
public class GameInputTest {

    /**
     * One PlayTest per test class instance supplies the app, prefs and game start and close
     * helpers.
     */
    private final PlayTest on = new PlayTest();

    @Before
    public void mountStorage() {
        on.mountStorage();
    }

    @After
    public void closeScreen() {
        // JUnit runs @After even when the test fails, so the screen is closed whatever the
        // outcome.
        on.closeScreen();
    }

    /** Picks the console, with a user layout that puts the on-screen control at 130..190 x 80..110 of the 320x470 screen, clear of the others. */
    private void placeControl(String console, ScreenType control) {
        new ConsoleSettings(on.app).setConsoleByCode(console);
        // The point (160, 95) used by the touch tests lies inside this box, since 130 < 160 < 190
        // and 80 < 95 < 110.
        new AdState(on.app).saveLayout(control, Orientation.PORTRAIT, 0, 130, 80, 190, 110);
    }

    private static void touch(SecondActivity game, int action, float x, float y) {
        // A single-pointer event with zero timestamps and no meta state at the given screen point.
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle();
    }

    /** A mapping of a physical controller, saved as the controller settings screen does; slots not given are unset. */
    private void map(String controllerId, int player, int... slotsAndValues) {
        ControllerState mapping = new ControllerState();
        mapping.setDatabaseId(-1);
        mapping.setControllerId(controllerId);
        mapping.setControllerName(controllerId);
        mapping.setEnabled(true);
        mapping.setPlayer(player);
        // All 40 slots start at -1, then the arguments are read as slot and value pairs. For
        // example, (1, KEYCODE_BUTTON_B) puts BUTTON_B in slot 1. An odd count of arguments throws
        // at slotsAndValues[i + 1].
        for (int i = 0; i < 40; i++) {
            mapping.setButtonValue(i, -1);
        }
        for (int i = 0; i < slotsAndValues.length; i += 2) {
            mapping.setButtonValue(slotsAndValues[i], slotsAndValues[i + 1]);
        }
        // The controller id matches the PAD descriptor "pad-1" or the MOGA name, which links later
        // events to this mapping's player.
        new ControllerDatabase(on.app).saveController(mapping);
    }

    /** A gamepad whose descriptor is "pad-1". */
    private static final InputDevice PAD = new InputDevice.Builder()
            .setId(5).setName("Pad").setDescriptor("pad-1").setSources(InputDevice.SOURCE_GAMEPAD).build();

    private static <T extends InputEvent> T fromPad(T event) {
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(PAD);
        return event;
    }

    private static void key(SecondActivity game, int action, int keyCode) {
        // The arguments are downTime, eventTime, action, key code, repeat, meta state, device id,
        // scan code, flags and source.
        game.dispatchKeyEvent(fromPad(new KeyEvent(0, 0, action, keyCode, 0, 0, PAD.getId(), 0, 0, InputDevice.SOURCE_GAMEPAD)));
    }

    private static void axisX(SecondActivity game, float x) {
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        // A single-pointer joystick move that sets only AXIS_X, from the PAD device id.
        game.dispatchGenericMotionEvent(fromPad(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {pointer}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1, 1, PAD.getId(), 0, InputDevice.SOURCE_JOYSTICK, 0)));
    }

    @Test
    public void onScreenPadAndHeldKeysReachTheCoreKeyState() throws Exception {
        placeControl("GBA", ScreenType.INPUT_A);
        map("pad-1", 0, 1, KeyEvent.KEYCODE_BUTTON_B);
        SecondActivity game = on.play("GBA", on.rom("pad.gba", 4096));
        surface(game);
        touch(game, MotionEvent.ACTION_DOWN, 160, 95);
        // The on-screen A alone gives bit 1.
        waitFor(() -> keys(0) == 1);
        key(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B);
        // 3 is the on-screen A (1) plus BUTTON_B, mapped to slot 1 (2).
        waitFor(() -> keys(0) == 3);
        // lifting the finger releases the on-screen A only; the held key stays down
        touch(game, MotionEvent.ACTION_UP, 160, 95);
        waitFor(() -> keys(0) == 2);
        key(game, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B);
        waitFor(() -> keys(0) == 0);
        on.close(game);
    }

    @Test
    public void gamepadKeysAxesAndMogaReachTheirPlayer() throws Exception {
        new ConsoleSettings(on.app).setConsoleByCode("SNES");
        on.prefs.edit().putString("key_list_fast_forward_type", "hold").commit();
        // pad-1 feeds player 1, with BUTTON_A in slot 0, an axis value in slot 7 and R1 in slot
        // 21; the test expects R1 to act as the held fast-forward key.
        map("pad-1", 1, 0, KeyEvent.KEYCODE_BUTTON_A, 7, 0x80000001, 21, KeyEvent.KEYCODE_BUTTON_R1);
        map("MOGA Controller", 0, 1, KeyEvent.KEYCODE_BUTTON_B, 4, 0x80000008);
        SecondActivity game = on.play("SNES", on.rom("pads.sfc", 4096));
        key(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        // The key reaches only player 1, and player 0 stays at 0.
        waitFor(() -> keys(1) == 1 && keys(0) == 0);
        key(game, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
        // a held fast-forward key keeps the speed up while the stick moves
        double normal = EmuDispatcher.getFpsTarget();
        key(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1);
        axisX(game, 1);
        // 128 is bit 1 << 7, from the value mapped to slot 7.
        waitFor(() -> keys(1) == 128);
        axisX(game, 0);
        waitFor(() -> keys(1) == 0);
        // The speed target stays doubled after the stick returns, because R1 is still held.
        assertEquals(2 * normal, EmuDispatcher.getFpsTarget(), 0.001);
        key(game, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_R1);
        assertEquals(normal, EmuDispatcher.getFpsTarget(), 0.001);

        // Reads the game's MOGA listener by reflection, so that its callbacks can be called
        // directly.
        MogaController moga = (MogaController) PlayTest.field(game, "inputMonitor");
        moga.onKeyEvent(new com.bda.controller.KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
        waitFor(() -> keys(0) == 2);
        SparseArray<Float> up = new SparseArray<>();
        up.put(com.bda.controller.MotionEvent.AXIS_Y, -1f);
        moga.onMotionEvent(new com.bda.controller.MotionEvent(up));
        // 18 is B in slot 1 (2) plus the slot 4 value, set by AXIS_Y at -1 (16).
        waitFor(() -> keys(0) == 18);
        // An event with no axes releases the stick bit, and the key-up then clears B.
        moga.onMotionEvent(new com.bda.controller.MotionEvent(new SparseArray<>()));
        moga.onKeyEvent(new com.bda.controller.KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B));
        waitFor(() -> keys(0) == 0 && keys(1) == 0);
        on.close(game);
    }

    @Test
    public void turboAndPlayerTwoFromTheControllerDialog() throws Exception {
        placeControl("SNES", ScreenType.INPUT_A);
        SecondActivity game = on.play("SNES", on.rom("turbo.sfc", 4096));
        surface(game);
        PlayTest.menu(game, R.string.item_playing_menu_controller);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Item 4 is the player checkbox. Items 0 and 4 are toggled, and the results expected below
        // are turbo on the held A and routing to player 2.
        assertEquals(game.getString(R.string.item_playing_menu_controller_checkbox_player_message), dialog.getItems()[4].toString());
        dialog.clickOnItem(0);
        dialog.clickOnItem(4);
        PlayTest.click(DialogInterface.BUTTON_POSITIVE);
        touch(game, MotionEvent.ACTION_DOWN, 160, 95);
        // held A repeats for player 2: on, off, on again
        waitFor(() -> keys(1) == 1);
        waitFor(() -> keys(1) == 0);
        waitFor(() -> keys(1) == 1);
        // While turbo runs for player 2, player 0 receives nothing.
        assertEquals(0, keys(0));
        touch(game, MotionEvent.ACTION_UP, 160, 95);
        waitFor(() -> keys(1) == 0);
        on.close(game);
    }

    @Test
    public void ndsTouchReachesTheCoreUntilTurnedOff() throws Exception {
        SecondActivity game = on.play("NDS", on.rom("touch.nds", 4096));
        surface(game);
        // the lower screen fills the lower half: (160, 352) is its point (127, 95) of 255x192
        touch(game, MotionEvent.ACTION_DOWN, 160, 352);
        // Indexes 5 and 6 of coreState() hold the touch point. Scaling into the lower half of the
        // 320x470 screen gives 160*255/320 = 127.5 and (352-235)*192/235 ≈ 95.6, both truncated.
        waitFor(() -> coreState()[5] == 127 && coreState()[6] == 95);
        touch(game, MotionEvent.ACTION_UP, 160, 352);
        // -1 in both coordinates means that no touch is held.
        waitFor(() -> coreState()[5] == -1 && coreState()[6] == -1);

        PlayTest.menu(game, R.string.item_playing_menu_touch_input_nds);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        PlayTest.click(DialogInterface.BUTTON_POSITIVE);
        // Item 1 of the touch dialog turned the stored preference off.
        assertFalse(on.prefs.getBoolean("key_checkbox_input_enable_touch_input_nds", true));
        touch(game, MotionEvent.ACTION_DOWN, 160, 352);
        long frame = coreState()[0];
        // Index 0 is watched as a frame count, and 100 frames pass so that a wrongly passed touch
        // would have shown up.
        waitFor(() -> coreState()[0] > frame + 100);
        assertEquals(-1, coreState()[5]);
        on.close(game);
    }

    @Test
    public void macroButtonRunsTheStepsOfTheActiveMacro() throws Exception {
        on.prefs.edit().putBoolean("key_checkbox_input_enable_macro_gba", true).commit();
        placeControl("GBA", ScreenType.INPUT_MACRO);
        // X is no GBA button: that step presses nothing
        new ControllerProfileStore(on.app).add("combo", 20, "A,B,X", true);
        SecondActivity game = on.play("GBA", on.rom("macro.gba", 4096));
        surface(game);
        touch(game, MotionEvent.ACTION_DOWN, 160, 95);
        touch(game, MotionEvent.ACTION_UP, 160, 95);
        // The first step presses A, bit 1.
        waitFor(() -> keys(0) == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // The second step presses B, bit 2.
        waitFor(() -> keys(0) == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        long frame = coreState()[0];
        waitFor(() -> coreState()[0] > frame + 100);
        // After the X step and 100 more frames, no key is down.
        assertEquals(0, keys(0));
        on.close(game);
    }
}
