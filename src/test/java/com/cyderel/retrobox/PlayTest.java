/*
 * Drives the emulator screen the way a user does, under Robolectric. Each test opens a ROM through
 * GameStartActivity, replays the intent it starts into SecondActivity, and then uses toolbar
 * buttons, menu dialogs and child activities whose results are handed back by hand. The helpers
 * share the per-test fields starter, screen, playIntent and saveDir, which open fills in, so open
 * or play must run before returnToList, close or slotFile. Emulation runs on its own thread, so
 * waitFor polls a condition while idling the main looper, up to a 5-second limit. The core's
 * counters are read by asking EmuDispatcher to save a state file and parsing the numbers in it.
 */
package com.cyderel.retrobox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.emu.EmulatorRenderer;
import com.cyderel.retrobox.emu.core.EmuSNES;
import com.epsxe.ePSXe_mk3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing a game as a user does it: the game list opens GameStartActivity with the ROM, which starts
 * SecondActivity; that drives the native core stand-in through EmuDispatcher. What the core holds is
 * read back through the core's own state save (see coreState).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayTest.DeviceBitmap.class)
public class PlayTest {

    /** As on a device, an immutable bitmap scaled to its own size is handed back itself. */
    @Implements(Bitmap.class)
    public static class DeviceBitmap extends ShadowLegacyBitmap {
        /**
         * Only the filter flag changes. For an immutable src asked for its own width and height,
         * the flag is forced to false before the legacy shadow is called. So an immutable 240x160
         * bitmap scaled to 240x160 goes through unfiltered, while a mutable source or any other
         * size keeps the caller's flag.
         */
        @Implementation
        protected static Bitmap createScaledBitmap(Bitmap src, int width, int height, boolean filter) {
            boolean same = !src.isMutable() && width == src.getWidth() && height == src.getHeight();
            return ShadowLegacyBitmap.createScaledBitmap(src, width, height, filter && !same);
        }
    }

    /**
     * These are the default shared preferences, which the tests edit and commit before play so
     * that the next screen starts with those settings.
     */
    final Context app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The controllers from the latest open call. close and returnToList act on them, and
     * closeScreen finishes screen after every test.
     */
    ActivityController<GameStartActivity> starter;
    ActivityController<SecondActivity> screen;
    /**
     * The intent that GameStartActivity started. Tests read its MODE and UNARCHIVED_FILE extras,
     * and returnToList passes it back as the request of the result.
     */
    Intent playIntent;
    /**
     * open sets this after choosing the console, so it is that console's save directory; the
     * state, autostate and others folders are resolved under it.
     */
    File saveDir;

    @Before
    public void mountStorage() {
        // rom and zip write below getExternalStorageDirectory, so storage is reported as mounted
        // before every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A failed test leaves no emulation thread running into the next one. */
    @After
    public void closeScreen() {
        // screen stays null in a test that never reached open; otherwise the last opened game
        // screen is finished.
        if (screen != null) {
            screen.get().finish();
        }
    }

    /** A ROM file of made-up bytes in the emulated external storage. */
    File rom(String name, int size) throws IOException {
        // Each byte mixes its index with the name's hash and keeps the low 8 bits, so two names of
        // the same size give different contents. Size 0 gives an empty file, which the bad-ROM
        // test relies on.
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 31 + i / 7 + name.hashCode());
        }
        return file(Environment.getExternalStorageDirectory(), "roms/" + name, bytes);
    }

    /** The file dir/name holding data, its folders made. */
    static File file(File dir, String name, byte[] data) throws IOException {
        File file = new File(dir, name);
        // Parent folders such as roms/ are created first, because Files.write does not create
        // them.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /** A zip at file with an entry of data for each name. */
    static File zip(File file, byte[] data, String... entries) throws IOException {
        // try-with-resources closes the stream, which writes the zip's central directory before
        // anyone reads the file. Every entry gets the same data, and an empty entries list gives
        // an archive with no entries.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(data);
                out.closeEntry();
            }
        }
        return file;
    }

    /** Opens the ROM as the game list does (GameStartActivity with ROM_FILE) and follows it to SecondActivity. */
    SecondActivity open(String console, File rom) {
        // The console is chosen first because the save directory is asked for afterwards, from
        // settings that follow this choice.
        new ConsoleSettings(app).setConsoleByCode(console);
        saveDir = new File(new ConsoleSettings(app).getSaveDataDirectory(false));
        // setup runs create, start and resume, so GameStartActivity has already handled ROM_FILE
        // and started its next activity when it returns.
        starter = Robolectric.buildActivity(GameStartActivity.class,
                new Intent(app, GameStartActivity.class).putExtra("ROM_FILE", rom.getPath())).setup();
        // getNextStartedActivity takes the started intent off the shadow's queue. The class check
        // fails early if the starter went anywhere but SecondActivity, and the same intent then
        // builds the screen so its extras reach it.
        playIntent = shadowOf(starter.get()).getNextStartedActivity();
        assertEquals(SecondActivity.class.getName(), playIntent.getComponent().getClassName());
        screen = Robolectric.buildActivity(SecondActivity.class, playIntent).setup();
        return screen.get();
    }

    /**
     * Returns only once the core reports running and has passed frame 2, which means at least
     * three frames have run. Each poll of frame() writes and reads a whole state file.
     */
    SecondActivity play(String console, File rom) {
        SecondActivity game = open(console, rom);
        waitFor(game::isEmulatorRunning);
        waitFor(() -> frame() > 2);
        return game;
    }

    static void idle() {
        // Runs the tasks queued on Robolectric's paused main looper up to now; posted UI work does
        // not run without this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; the emulation runs on its own thread. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time. The condition is checked before anything else, so an
        // already true condition returns at once. Each failing round asserts the deadline, idles
        // the looper and sleeps 5 ms, which gives roughly a thousand rounds at most.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            sleep(5);
        }
    }

    static void sleep(long ms) {
        try {
            // An interrupt is rethrown unchecked so that callers and lambdas need no throws
            // clause.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The core's state, read back through the core's own save: frame count, keys of players 0..3,
     * player 1's stick (NDS: touch point) x and y, active cheat codes, FDS side.
     */
    static long[] coreState() {
        try {
            // Each call uses a fresh temp file and deletes it after parsing. If saveState writes
            // nothing readable, readState throws and the IOException becomes a RuntimeException.
            File file = File.createTempFile("core", ".state");
            EmuDispatcher.saveState(file.getPath());
            long[] state = readState(file);
            file.delete();
            return state;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static long[] readState(File file) throws IOException {
        // The file is read as text, trimmed and split on single spaces. The first token is skipped
        // and tokens 1 to 9 are parsed into state[0..8]. For example, "<tag> 120 0 0 0 0 0 0 2 1"
        // gives frame 120, two active cheat codes and FDS side 1. Fewer than ten tokens throws
        // ArrayIndexOutOfBoundsException, and a non-numeric token throws NumberFormatException.
        String[] fields = new String(Files.readAllBytes(file.toPath())).trim().split(" ");
        long[] state = new long[9];
        for (int i = 0; i < 9; i++) {
            state[i] = Long.parseLong(fields[i + 1]);
        }
        return state;
    }

    /**
     * Costs one full state save per call, so polling loops on it keep the core saving.
     */
    static long frame() {
        return coreState()[0];
    }

    static long keys(int player) {
        // Players 0 to 3 map to indices 1 to 4; a player number outside that range would read the
        // stick or cheat fields instead.
        return coreState()[1 + player];
    }

    static EmulatorRenderer renderer(Activity game) {
        // Expects the renderer to be the first child of frame_layout_top; any other view there
        // fails the cast.
        return (EmulatorRenderer) ((FrameLayout) game.findViewById(R.id.frame_layout_top)).getChildAt(0);
    }

    /** What the GL thread does when the 320x470 surface is created and a frame is drawn. */
    static void surface(Activity game) {
        // Calls are made in the GL thread's order, create, then size, then draw, with a null GL
        // object. The renderer's bitmap and the static displayRect are read only after this has
        // run.
        renderer(game).onSurfaceCreated(null, null);
        renderer(game).onSurfaceChanged(null, 320, 470);
        renderer(game).onDrawFrame(null);
    }

    static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException. setAccessible lets private fields be read.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Hands the game screen's result to GameStartActivity, which passes it back to the game list. */
    void returnToList(SecondActivity game) {
        // The screen must already be finishing with RESULT_OK. Its result is then delivered to the
        // starter as the answer to playIntent, and the starter must finish with RESULT_OK in turn.
        assertTrue(game.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
        shadowOf(starter.get()).receiveResult(playIntent, shadowOf(game).getResultCode(), shadowOf(game).getResultIntent());
        assertTrue(starter.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(starter.get()).getResultCode());
    }

    void close(SecondActivity game) {
        // finish comes first because returnToList asserts isFinishing. destroy comes last so that
        // the screen's teardown runs before the next open.
        game.finish();
        returnToList(game);
        screen.destroy();
    }

    /** Opens the in-game menu from the toolbar and picks the item with the given text. */
    static void menu(SecondActivity game, int item) {
        // The idle lets the menu dialog show. The first ListView in the latest dialog is searched
        // by comparing each row's text with the string resource. Rows are built through getView
        // with no convertView and are taken to be TextViews. The first match is clicked with a
        // null view, and if nothing matches an AssertionError names the missing text.
        game.findViewById(R.id.ib_menu).performClick();
        idle();
        ListView list = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((TextView) list.getAdapter().getView(i, null, list)).getText().toString().equals(game.getString(item))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + game.getString(item));
    }

    /**
     * The menu is opened the same way, but every row is scanned with |= rather than stopping at
     * the first match. The menu is then dismissed and the looper idled, so the test goes on with
     * no menu open.
     */
    static boolean hasMenuItem(SecondActivity game, int item) {
        game.findViewById(R.id.ib_menu).performClick();
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = find(menu.getWindow().getDecorView(), ListView.class);
        boolean found = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            found |= ((TextView) list.getAdapter().getView(i, null, list)).getText().toString().equals(game.getString(item));
        }
        menu.dismiss();
        idle();
        return found;
    }

    /**
     * Depth-first search in child order that also tests the view itself. It returns the first
     * match, or null when neither the view nor any descendant has the type.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(int button) {
        // Acts on the latest alert dialog; a button constant that the dialog does not have yields
        // null and a NullPointerException.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    /** Taps a row of a list; the row view is made the way the list makes it. */
    static void tap(ListView list, int row) {
        // The row view comes from the adapter so that item listeners reading the clicked view get
        // a real row; both position and id are the row index.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    /** Taps the row of a list that shows this text. */
    static void tapRow(ListView list, String text) {
        // Matches on the adapter item's toString, not on the text drawn in the row, so the two
        // must agree for this to find a row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(text)) {
                tap(list, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static void touch(View view, int action, float x, float y) {
        // Builds a single-pointer event at time 0 with no meta state. The idle afterwards lets any
        // work that the handler posts run before the next assertion.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle();
    }

    @Test
    public void eachConsoleStartsFromTheListRunsFramesAndReturns() throws Exception {
        // Each pair holds a console code and a ROM name with that console's extension. All
        // consoles run one after another in this test, each closed before the next opens.
        String[][] consoles = {{"GBA", "a.gba"}, {"GBC", "a.gbc"}, {"NES", "a.nes"}, {"MD", "a.md"},
                {"N64", "a.n64"}, {"NDS", "a.nds"}, {"PCE", "a.pce"}, {"PSX", "a.bin"}, {"SNES", "a.sfc"},
                {"WSC", "a.ws"}, {"PSP", "a.iso"}};
        for (String[] c : consoles) {
            SecondActivity game = play(c[0], rom(c[1], 4096));
            // An ordinary ROM is started in GAME mode.
            assertEquals("GAME", playIntent.getStringExtra("MODE"));
            surface(game);
            // the frames land in the renderer's buffer: its bitmap shows the core's picture
            Bitmap picture = renderer(game).getBitmap();
            // Two different pixels prove the bitmap holds a picture with detail rather than one
            // flat colour. The console code is the failure message so that a failure names its
            // console.
            assertNotEquals(c[0], picture.getPixel(0, 0), picture.getPixel(8, 8));
            // Two reflective reads reach the activity's audioOutput and then its audioTrack; the
            // track must be playing at the sample rate the dispatcher reports.
            AudioTrack track = (AudioTrack) field(field(game, "audioOutput"), "audioTrack");
            assertEquals(c[0], AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
            assertEquals(c[0], EmuDispatcher.getSoundRate(), track.getSampleRate());
            close(game);
        }
    }

    @Test
    public void leavingTheScreenPausesFramesAndSound() throws Exception {
        // Music volume starts at 3 and the app's volume setting at 100, so while the game plays
        // the stream is expected at its maximum.
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        prefs.edit().putString("key_audio_volume", "100").commit();
        SecondActivity game = play("GBA", rom("a.gba", 4096));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        AudioTrack track = (AudioTrack) field(field(game, "audioOutput"), "audioTrack");
        screen.pause();
        // the music volume from before the game is back
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The track stops asynchronously, so this waits for it. After that, the frame count is
        // sampled and sampled again 150 ms later to show that no frames ran while paused.
        waitFor(() -> track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED);
        long paused = frame();
        sleep(150);
        assertEquals(paused, frame());
        screen.resume();
        // After resume, both the track and the frame count must move again before the game is
        // closed.
        waitFor(() -> track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && frame() > paused);
        close(game);
    }

    @Test
    public void zippedRomIsExtractedPlayedAndRemovedAfter() throws Exception {
        // The ROM's bytes become the single entry game.gba inside roms/game.zip; the plain
        // inner.gba file also stays in storage.
        byte[] content = Files.readAllBytes(rom("inner.gba", 4096).toPath());
        File zip = zip(new File(Environment.getExternalStorageDirectory(), "roms/game.zip"), content, "game.gba");
        SecondActivity game = play("GBA", zip);
        // UNARCHIVED_FILE names the extracted copy. It must match the entry byte for byte while
        // playing and be gone once the game is closed.
        File extracted = new File(playIntent.getStringExtra("UNARCHIVED_FILE"));
        assertTrue(Arrays.equals(content, Files.readAllBytes(extracted.toPath())));
        close(game);
        assertFalse(extracted.exists());
        // its saves go by the zip's name
        assertTrue(new File(saveDir, "autostate/game.state").exists());
    }

    @Test
    public void badRomMissingCoreAndEarlyExitEndTheScreen() throws Exception {
        // a ROM the core cannot read: the load-error dialog, and OK closes the screen
        SecondActivity game = open("GBA", rom("bad.gba", 0));
        // The zero-byte ROM's error dialog appears after the load fails off the main thread, so
        // the test waits for it. BUTTON_NEGATIVE is the dialog's OK.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(game.getString(R.string.action_dialog_game_file_error_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(DialogInterface.BUTTON_NEGATIVE);
        returnToList(game);
        // Clears the latest dialog, so the next check cannot see this one.
        ShadowAlertDialog.reset();

        // a console whose core library is not loaded: the core-error dialog
        EmuSNES.nativeLoaded = false;
        // finally restores the flag even if open throws, so later code sees the core as loaded.
        // The core-error dialog must therefore already be up when open returns.
        try {
            game = open("SNES", rom("a.sfc", 4096));
        } finally {
            EmuSNES.nativeLoaded = true;
        }
        assertEquals(game.getString(R.string.action_dialog_load_core_error_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(game.isEmulatorRunning());
        click(DialogInterface.BUTTON_NEGATIVE);
        returnToList(game);

        // closed while the ROM is still loading (a pipe: the load waits for its bytes): the exit
        // returns, and the load that ends afterwards starts no emulation
        File slow = new File(Environment.getExternalStorageDirectory(), "roms/slow.gba");
        // mkfifo makes a named pipe, and reading it blocks until a writer opens it, which keeps
        // the ROM load waiting. This needs a mkfifo command on the host, and a non-zero exit fails
        // the test.
        assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());
        game = open("GBA", slow);
        game.finish();
        returnToList(game);
        // Writing 4096 bytes after the screen has already returned its result releases the waiting
        // load. The sleep and idle then give it time to finish before the checks that nothing runs
        // and no notification is left.
        try (FileOutputStream out = new FileOutputStream(slow)) {
            out.write(new byte[4096]);
        }
        screen.destroy();
        sleep(100);
        idle();
        assertFalse(game.isEmulatorRunning());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void biosFileBootsTheBiosWithoutStates() throws Exception {
        // A file registered through AdState under "BIOS" is opened as PSX. It must start in BIOS
        // mode, offer neither list saves nor cheats, and leave no autostate when closed.
        File bios = rom("scph1001.bin", 4096);
        new ConsoleSettings(app).setConsoleByCode("PSX");
        new AdState(app).setBiosPath("BIOS", bios.getPath());
        SecondActivity game = play("PSX", bios);
        assertEquals("BIOS", playIntent.getStringExtra("MODE"));
        assertFalse(hasMenuItem(game, R.string.item_playing_menu_save_from_list));
        assertFalse(hasMenuItem(game, R.string.item_playing_menu_cheat));
        close(game);
        assertFalse(new File(saveDir, "autostate/scph1001.state").exists());
    }

    @Test
    public void quickSaveAndQuickLoadFromTheToolbar() throws Exception {
        SecondActivity game = play("GBA", rom("quick.gba", 4096));
        // The quick save lands in autostate/<ROM base name>.state next to a .jpg.state0 file. It
        // is written off the main thread, hence the wait for the file.
        game.findViewById(R.id.ib_save_quick_state).performClick();
        File state = new File(saveDir, "autostate/quick.state");
        waitFor(state::exists);
        assertTrue(new File(saveDir, "autostate/quick.gba.jpg.state0").exists());
        // The saved frame comes from the file itself. After 1000 more frames, a quick load must
        // bring the count back below saved+1000.
        long saved = readState(state)[0];
        waitFor(() -> frame() > saved + 1000);
        game.findViewById(R.id.ib_load_quick_state).performClick();
        waitFor(() -> frame() < saved + 1000);
        close(game);
    }

    /** The state file of a numbered slot: state/<rom>_<time>.state<slot>. */
    File slotFile(String rom, int slot) {
        // Filters the state folder by the prefix rom_ and the suffix .state<slot>. The first match
        // is returned, and listFiles gives no order. Null means the folder is missing or nothing
        // matches.
        File[] files = new File(saveDir, "state").listFiles((dir, name) -> name.startsWith(rom + "_") && name.endsWith(".state" + slot));
        return files == null || files.length == 0 ? null : files[0];
    }

    /** Picks a slot in the state list and hands the choice back to the game screen. */
    void pickSlot(SecondActivity game, ShadowActivity.IntentForResult request, int slot) {
        // The slot number is the child position in the RecyclerView, so only slots that have been
        // laid out can be picked. Clicking a card sets the list's result, which is then delivered
        // to the game as the answer to request.
        StateSaveActivity list = Robolectric.buildActivity(StateSaveActivity.class, request.intent).setup().get();
        android.support.v7.widget.RecyclerView slots = find(list.getWindow().getDecorView(), android.support.v7.widget.RecyclerView.class);
        slots.getChildAt(slot).findViewById(R.id.cardView).performClick();
        shadowOf(game).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    @Test
    public void saveAndLoadThroughTheStateList() throws Exception {
        SecondActivity game = play("GBA", rom("list.gba", 4096));
        menu(game, R.string.item_playing_menu_save_from_list);
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        // TYPE is "save"; the thumbnail for slot 2 is checked at once, while the timestamped state
        // file is waited for.
        assertEquals("save", request.intent.getStringExtra("TYPE"));
        pickSlot(game, request, 2);
        assertTrue(new File(saveDir, "state/list.gba.jpg.state2").exists());
        waitFor(() -> slotFile("list", 2) != null);
        long saved = readState(slotFile("list", 2))[0];
        waitFor(() -> frame() > saved + 1000);

        menu(game, R.string.item_playing_menu_load_from_list);
        request = shadowOf(game).getNextStartedActivityForResult();
        // The same list opened with TYPE "load" restores slot 2, which must bring the frame count
        // back below saved+1000.
        assertEquals("load", request.intent.getStringExtra("TYPE"));
        pickSlot(game, request, 2);
        waitFor(() -> frame() < saved + 1000);
        close(game);
    }

    @Test
    public void snapshotResetAndExitAsTheAutoSaveSettingSays() throws Exception {
        File rom = rom("exit.gba", 4096);
        SecondActivity game = play("GBA", rom);
        menu(game, R.string.string_snap_shot);
        // The snapshot is named from the ROM's base name with a 0000 counter, and the information
        // board shows its full path.
        File snapshot = new File(saveDir, "others/exit-0000.jpg");
        assertTrue(snapshot.exists());
        assertTrue(((TextView) game.findViewById(R.id.tv_information_board)).getText().toString().contains(snapshot.getPath()));

        // Waiting past frame 3000 makes the drop after reset clear. before is read while the reset
        // confirmation is open, and the positive button confirms it.
        waitFor(() -> frame() > 3000);
        menu(game, R.string.item_playing_menu_reset);
        long before = frame();
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> frame() < before);

        // exit without saving, and with saving, as the dialog offers them for each auto-save setting
        File quickState = new File(saveDir, "autostate/exit.state");
        // These are parallel arrays of setting, pressed button and whether autostate/exit.state
        // should exist afterwards. The first round reuses the running game without writing the
        // preference; later rounds store the setting and start a fresh game. With "confirm",
        // neutral exits without saving and positive saves.
        String[] settings = {"confirm", "confirm", "force_save", "no_save"};
        int[] buttons = {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_POSITIVE};
        boolean[] saved = {false, true, true, false};
        for (int i = 0; i < settings.length; i++) {
            if (game == null) {
                prefs.edit().putString("key_list_auto_save_when_game_exit", settings[i]).commit();
                game = play("GBA", rom);
            }
            // Deleting the quick state first means that its existence reflects only this exit.
            quickState.delete();
            menu(game, R.string.item_playing_menu_exit);
            click(buttons[i]);
            returnToList(game);
            assertEquals(settings[i], saved[i], quickState.exists());
            screen.destroy();
            // Setting game to null makes the next round store its setting and start a new game.
            game = null;
        }
    }

    @Test
    public void rewindRecordsStatesAndGoesBackToTheChosenOne() throws Exception {
        SecondActivity game = play("GBA", rom("rw.gba", 4096));
        // With rewind off, the playback button only shows the invalid-playback toast.
        game.findViewById(R.id.ib_play_back).performClick();
        assertEquals(game.getString(R.string.string_playback_invalid_msg), ShadowToast.getTextOfLatestToast());
        close(game);

        // one state every 100 ms (6 frames) for 2 s: 20 states
        prefs.edit().putBoolean("key_checkbox_core_rewind_enable_gba", true)
                .putInt("key_value_rewind_interval_time_msec_gba", 100)
                .putInt("key_value_rewind_save_period_time_gba", 2).commit();
        game = play("GBA", rom("rw.gba", 4096));
        // 2 s of states at one every 100 ms gives 20. The seek bar's maximum and its starting
        // position both equal that count.
        waitFor(() -> EmuDispatcher.getPlayBackStateNum() == 20);
        game.findViewById(R.id.ib_play_back).performClick();
        AlertDialog rewind = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar bar = find(rewind.getWindow().getDecorView(), SeekBar.class);
        assertEquals(20, bar.getMax());
        assertEquals(20, bar.getProgress());
        sleep(50);
        long now = frame();
        // Moving from 20 to 15 goes back 5 steps, which is 0.5 s or about 30 frames at 6 frames a
        // step. Because now is read 50 ms after the latest recorded state, the rewound frame must
        // fall between now-30 and now-20.
        bar.setProgress(15);
        waitFor(() -> frame() < now - 20);
        assertTrue(frame() > now - 30);
        assertEquals("-0.5sec", ((TextView) rewind.findViewById(R.id.tv_rewind_time)).getText().toString());
        long rewound = frame();
        // The positive button closes the rewind dialog and play must go on past the rewound frame
        // by more than 100 frames.
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> frame() > rewound + 100);
        close(game);
    }

    @Test
    public void fastForwardTogglesOrHolds() throws Exception {
        // A fast-forward value of 3 triples the target frame rate. With the default type, a full
        // press turns it on and shows x3.0, and the next press down turns it off.
        prefs.edit().putString("key_list_fast_forward_gba", "3").commit();
        SecondActivity game = play("GBA", rom("ff.gba", 4096));
        double normal = EmuDispatcher.getFpsTarget();
        View button = game.findViewById(R.id.ib_speedy_play);
        touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        touch(button, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(3 * normal, EmuDispatcher.getFpsTarget(), 0.001);
        assertEquals("x3.0", ((TextView) game.findViewById(R.id.ib_speedy_play_text)).getText().toString());
        touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(normal, EmuDispatcher.getFpsTarget(), 0.001);
        close(game);

        // With type "hold", the speed is raised only while the button is down and falls back on
        // release.
        prefs.edit().putString("key_list_fast_forward_type", "hold").commit();
        game = play("GBA", rom("ff.gba", 4096));
        button = game.findViewById(R.id.ib_speedy_play);
        touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(3 * normal, EmuDispatcher.getFpsTarget(), 0.001);
        touch(button, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(normal, EmuDispatcher.getFpsTarget(), 0.001);
        close(game);
    }

    @Test
    public void screenSizeIsPreviewedThenStored() throws Exception {
        SecondActivity game = play("NDS", rom("size.nds", 4096));
        surface(game);
        // displayRect is static, so it is copied before the menu changes it. Picking item 4
        // changes it at once as a preview, but the preference is written only when the positive
        // button is pressed, as "originalx1".
        Rect normal = new Rect(EmulatorRenderer.displayRect);
        menu(game, R.string.item_playing_menu_screen_size);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertNotEquals(normal, EmulatorRenderer.displayRect);
        assertFalse(prefs.contains("key_list_settings_layout_screen_size_nds"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("originalx1", prefs.getString("key_list_settings_layout_screen_size_nds", ""));
        close(game);
    }

    @Test
    public void overlaysOrientationVrAndPlayingNotification() throws Exception {
        // Turns on the fps, battery and clock overlays and asks for reverse landscape.
        prefs.edit().putBoolean("checkbox_other_debug_show_fps", true)
                .putBoolean("checkbox_show_screen_battery_soc", true)
                .putBoolean("checkbox_show_screen_time", true)
                .putString("list_settings_layout_direction_key", "reverse_landscape").commit();
        // The sticky broadcast reaches the screen when it registers. Level 45 of scale 50 gives
        // 45*100/50, which is 90%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        SecondActivity game = play("GBA", rom("hud.gba", 4096));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, game.getRequestedOrientation());
        TextView battery = game.findViewById(R.id.tv_battery);
        TextView clock = game.findViewById(R.id.tv_time);
        TextView fps = game.findViewById(R.id.tv_fps);
        waitFor(() -> battery.getText().toString().equals("90%"));
        assertEquals(View.VISIBLE, clock.getVisibility());
        assertFalse(clock.getText().toString().isEmpty());
        // the surface's layout places both labels on the screen
        surface(game);
        idle();
        // Each label must have height and lie entirely inside the 320x470 surface laid out by
        // surface(game).
        for (TextView label : new TextView[]{battery, clock}) {
            int[] at = new int[2];
            label.getLocationInWindow(at);
            assertTrue(label.getHeight() > 0 && new Rect(0, 0, 320, 470).contains(
                    new Rect(at[0], at[1], at[0] + label.getWidth(), at[1] + label.getHeight())));
        }
        // The fps label shows two numbers joined by a slash, once frames have been counted.
        waitFor(() -> fps.getText().toString().matches("[0-9.,]+/[0-9.,]+"));
        // While playing there is one notification whose text is the ROM's base name followed by ":
        // playing"; closing removes it.
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("hud: playing", shadowOf(notifications).getAllNotifications().get(0).extras
                .getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        close(game);
        assertEquals(0, shadowOf(notifications).size());
        // the closed screen's clock stops refreshing
        clock.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("", clock.getText().toString());

        // With VR on, the screen asks for plain landscape despite the stored reverse landscape,
        // and the information board announces VR mode.
        prefs.edit().putBoolean("key_cb_vr_enable", true).commit();
        game = play("GBA", rom("hud.gba", 4096));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
        assertEquals(game.getString(R.string.vr_mode_enable),
                ((TextView) game.findViewById(R.id.tv_information_board)).getText().toString());
        close(game);
    }

    @Test
    public void enabledCheatsReachTheCoreOnReturnAndAtStart() throws Exception {
        File rom = rom("cheat.gba", 4096);
        SecondActivity game = play("GBA", rom);
        menu(game, R.string.item_playing_menu_cheat);
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        // The first Button in the cheat window is taken to be the add button. In the add dialog,
        // the first EditText's parent holds the name at child 0 and the code at child 1.
        CheatActivity cheats = Robolectric.buildActivity(CheatActivity.class, request.intent).setup().get();
        // add two cheats: a two-line code, and one the core rejects
        String[][] entries = {{"Lives", "02000000:63" + System.lineSeparator() + "02000004:01"}, {"Bad", "zz"}};
        for (String[] entry : entries) {
            find(cheats.getWindow().getDecorView(), android.widget.Button.class).performClick();
            AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
            ViewGroup fields = (ViewGroup) find(add.getWindow().getDecorView(), android.widget.EditText.class).getParent();
            ((android.widget.EditText) fields.getChildAt(0)).setText(entry[0]);
            ((android.widget.EditText) fields.getChildAt(1)).setText(entry[1]);
            click(DialogInterface.BUTTON_POSITIVE);
        }
        // Only the valid cheat is listed, and it is checked. The core then counts two codes, one
        // for each line of the cheat.
        ListView list = find(cheats.getWindow().getDecorView(), ListView.class);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.isItemChecked(0));
        cheats.finish();
        shadowOf(game).receiveResult(request.intent, shadowOf(cheats).getResultCode(), shadowOf(cheats).getResultIntent());
        // Read right after the result is delivered, so the codes reach the core on the main
        // thread.
        assertEquals(2, coreState()[7]);
        close(game);

        // the enabled cheats are applied again at the next start, and not when turned off
        game = play("GBA", rom);
        assertEquals(2, coreState()[7]);
        close(game);
        prefs.edit().putBoolean("key_checkbox_other_cheat_enable_gba", false).commit();
        game = play("GBA", rom);
        assertEquals(0, coreState()[7]);
        close(game);
    }

    @Test
    public void psxDiskSwapChangesTheDisc() throws Exception {
        // The m3u next to the first disc lists two images. The first swap is offered in "all"
        // mode, and the row whose "main" value is game2.m3u is picked.
        File disc = rom("game1.bin", 4096);
        try (FileOutputStream out = new FileOutputStream(new File(disc.getParent(), "game2.m3u"))) {
            out.write("game2a.bin\ngame2b.bin\n".getBytes());
        }
        SecondActivity game = play("PSX", disc);
        assertEquals(1, EmuDispatcher.getDiskNumImages());
        menu(game, R.string.item_playing_menu_change_disk);
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("all", request.intent.getStringExtra("SWAP_MODE"));
        PsxDiskSwapActivity swap = Robolectric.buildActivity(PsxDiskSwapActivity.class, request.intent).setup().get();
        ListView files = swap.findViewById(R.id.lv_list);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            // Rows are map items, and the shown file name sits under the "main" key.
            if ("game2.m3u".equals(((java.util.Map<?, ?>) files.getAdapter().getItem(i)).get("main"))) {
                files.performItemClick(null, i, i);
            }
        }
        shadowOf(game).receiveResult(request.intent, shadowOf(swap).getResultCode(), shadowOf(swap).getResultIntent());
        // The disc set loads asynchronously, so this waits until the core reports both images.
        waitFor(() -> EmuDispatcher.getDiskNumImages() == 2);

        // a set of discs is offered by index, and quick saves now belong to the new disc
        menu(game, R.string.item_playing_menu_change_disk);
        request = shadowOf(game).getNextStartedActivityForResult();
        // With more than one image the swap offers indices. Picking row 1 announces DISK2, and
        // quick saves now go under the m3u's base name.
        assertEquals("index", request.intent.getStringExtra("SWAP_MODE"));
        swap = Robolectric.buildActivity(PsxDiskSwapActivity.class, request.intent).setup().get();
        files = swap.findViewById(R.id.lv_list);
        assertEquals(2, files.getAdapter().getCount());
        files.performItemClick(null, 1, 1);
        shadowOf(game).receiveResult(request.intent, shadowOf(swap).getResultCode(), shadowOf(swap).getResultIntent());
        idle();
        assertEquals("Disk selected: DISK2", ((TextView) game.findViewById(R.id.tv_information_board)).getText().toString());
        game.findViewById(R.id.ib_save_quick_state).performClick();
        waitFor(() -> new File(saveDir, "autostate/game2.state").exists());
        close(game);
    }

    @Test
    public void fdsGameSwapsTheDiskSide() throws Exception {
        // An .fds file under NES starts in FDS mode on side 0. The swap menu item turns it to side
        // 1 on the main thread, so it is read without waiting.
        SecondActivity game = play("NES", rom("zelda.fds", 4096));
        assertEquals("FDS", playIntent.getStringExtra("MODE"));
        assertEquals(0, coreState()[8]);
        menu(game, R.string.item_playing_menu_swap_ab_fds);
        assertEquals(1, coreState()[8]);
        close(game);
    }
}
