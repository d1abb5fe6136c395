/*
 * Robolectric tests for the archive decoding screen, FileDecActivity. The four success tests each
 * register a zip, 7z, rar or ecm file for a console and open it from the game list. They then pick
 * roms/out in the folder browser and extract. Finally they check the extracted bytes, the result
 * dialog, the notification, and that the list shows the new ROM once the activity result reaches
 * MainActivity. The failure test checks the message for an archive without a ROM, for a truncated
 * zip and for a destination where no folder can be made. setUp runs AsyncTask work inline, so each
 * extraction has finished by the time the click that starts it returns.
 */
package com.cyderel.retrobox;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.files.FileBrowserDialog;
import com.cyderel.retrobox.utility.ArchiveTest;
import com.epsxe.ePSXe_mk3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static com.cyderel.retrobox.PlayTest.click;
import static com.cyderel.retrobox.PlayTest.idle;
import static com.cyderel.retrobox.PlayTest.tapRow;
import static com.cyderel.retrobox.PlayTest.zip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDecTest {

    /**
     * Application context shared by the settings, game table and string lookups in every test.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Payload put inside every archive; extraction counts as correct only when the output file
     * equals these bytes exactly.
     */
    private final byte[] rom = "a small game image".getBytes(StandardCharsets.US_ASCII);
    private File roms;

    @Before
    public void setUp() {
        // Without a mounted state the screens under test would see no usable external storage for
        // roms.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Running AsyncTask work on the calling thread keeps each test single-threaded, so
        // assertions can follow a click directly with no waiting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        roms = new File(Environment.getExternalStorageDirectory(), "roms");
        // mkdirs also creates roms, and out must exist beforehand so the folder browser can list a
        // "/out" row for pick.
        new File(roms, "out").mkdirs();
    }

    @Test
    public void psxZipFromTheListIsExtractedAndItsRomAdded() throws Exception {
        // Two entries carry the ROM, one nested under disc/. The expected path is out, then the
        // archive name without its extension, then the file name: game.zip gives
        // out/game/game.bin.
        decodeFromList("PSX", zip(new File(roms, "game.zip"), rom, "game.bin", "disc/game.bin"), "out/game/game.bin");
    }

    @Test
    public void sevenZipFromTheListIsExtractedAndItsRomAdded() throws Exception {
        // The 7z result goes to a folder named after pack.7z, so the expected path is
        // out/pack/game.gba.
        File archive = ArchiveTest.sevenZip(new File(roms, "pack.7z"), rom, "game.gba");
        decodeFromList("GBA", archive, "out/pack/game.gba");
    }

    @Test
    public void rarFromTheListIsExtractedAndItsRomAdded() throws Exception {
        File archive = new File(roms, "game.rar");
        Files.write(archive.toPath(), ArchiveTest.rar("game.sfc", rom));
        decodeFromList("SNES", archive, "out/game/game.sfc");
    }

    @Test
    public void ecmImageFromTheListIsDecodedAndAdded() throws Exception {
        File image = new File(roms, "game.bin.ecm");
        Files.write(image.toPath(), ArchiveTest.ecm(rom));
        // Only the last extension is cut for the folder name, and the decoded file drops ".ecm":
        // game.bin.ecm gives out/game.bin/game.bin.
        decodeFromList("PSX", image, "out/game.bin/game.bin");
    }

    @Test
    public void noRomDamagedArchiveAndUnwritableFolderEachEndInTheirMessage() throws Exception {
        new ConsoleSettings(app).setConsoleByCode("PSX");
        // The archive holds only readme.txt, which is no PSX ROM, so the result dialog reports
        // that no ROM was found.
        FileDecActivity dec = open(zip(new File(roms, "docs.zip"), rom, "readme.txt"));
        click(dec.findViewById(R.id.button_user_select));
        assertEquals(app.getString(R.string.string_unzip_result_no_rom_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The default of true makes this fail when the extra is missing, so it proves that
        // NEW_FILE_ADDED was sent as false.
        assertFalse(leave(dec).getBooleanExtra("NEW_FILE_ADDED", true));

        File damaged = zip(new File(roms, "broken.zip"), rom, "game.bin");
        byte[] bytes = Files.readAllBytes(damaged.toPath());
        // Keeping only the first 40 bytes leaves a zip that cannot be read to its end, which must
        // end in the error toast.
        Files.write(damaged.toPath(), Arrays.copyOf(bytes, 40));
        dec = open(damaged);
        click(dec.findViewById(R.id.button_user_select));
        assertEquals(app.getString(R.string.string_unzip_error_message), ShadowToast.getTextOfLatestToast());
        assertFalse(leave(dec).getBooleanExtra("NEW_FILE_ADDED", true));

        // /proc takes no new folder, even for root
        dec = open(damaged);
        FileBrowserDialog browser = browse(dec);
        // Each ".." row climbs one folder until the title reads "[/]", the filesystem root, where
        // "/proc" is listed.
        while (!shadowOf(browser).getTitle().toString().equals("[/]")) {
            pick(browser, "..");
        }
        pick(browser, "/proc");
        // The positive button commits the chosen folder as the destination.
        browser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.unzip_dst_folder_is_not_writable), ShadowToast.getTextOfLatestToast());
        // The path field still shows the roms folder, so the rejected destination was not taken,
        // and no game was added to the table.
        assertEquals(roms.getPath(), ((EditText) dec.findViewById(R.id.et_dst_file_path)).getText().toString());        assertTrue(new AdState(app).listGames().isEmpty());
    }

    /**
     * Opens the archive from the game list of the console, chooses roms/out as the destination in the
     * folder browser, extracts, and follows the result back to the list, which then shows the ROM.
     */
    private void decodeFromList(String console, File archive, String romPath) throws Exception {
        new ConsoleSettings(app).setConsoleByCode(console);
        // With the archive in the table, the list shows a row for it under its own file name.
        new AdState(app).addRomFile(archive); // listed as the ROM search leaves it
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Tapping an archive row starts the decoder instead of a game, with the intent checked
        // below.
        MainActivityTest.row(main.get(), archive.getName()).performClick();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(FileDecActivity.class.getName(), started.getComponent().getClassName());

        // Building the activity from the captured intent feeds it the same extras the list sent.
        FileDecActivity dec = Robolectric.buildActivity(FileDecActivity.class, started).setup().get();
        FileBrowserDialog browser = browse(dec);
        pick(browser, "/out");
        browser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(dec.findViewById(R.id.button_user_select));

        File extracted = new File(roms, romPath);
        assertArrayEquals(rom, Files.readAllBytes(extracted.toPath()));
        // The message must end with the extracted file name followed by the platform line
        // separator.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .endsWith(extracted.getName() + System.lineSeparator()));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.string_unzip_result_ok_message) + archive.getName(),
                notification.extras.getString(Notification.EXTRA_TEXT));

        Intent result = leave(dec);
        assertTrue(result.getBooleanExtra("NEW_FILE_ADDED", false));
        // Returning the result to the list as the system would makes it reload, so the new ROM
        // shows.
        shadowOf(main.get()).receiveResult(started, Activity.RESULT_OK, result);
        idle();
        assertTrue(MainActivityTest.titles(main.get()).contains(extracted.getName()));
    }

    private FileDecActivity open(File archive) {
        // Starts the decoder directly, with the archive path in the "FILE" extra, skipping the
        // game list.
        Intent intent = new Intent(app, FileDecActivity.class).putExtra("FILE", archive.getPath());
        return Robolectric.buildActivity(FileDecActivity.class, intent).setup().get();
    }

    private static Intent leave(FileDecActivity dec) {
        // The result intent is read after finish(), so this returns whatever the activity set by
        // then; a missing result gives null.
        dec.finish();
        return shadowOf(dec).getResultIntent();
    }

    private static FileBrowserDialog browse(FileDecActivity dec) {
        click(dec.findViewById(R.id.ib_choose_dst_file_path));
        // The chooser button is assumed to show the folder browser as the newest dialog; any other
        // dialog fails the cast.
        return (FileBrowserDialog) ShadowDialog.getLatestDialog();
    }

    // taps the row of the folder browser that reads text
    private static void pick(AlertDialog browser, String text) {
        // The browser's content view holds its entry list as the first child.
        tapRow((ListView) ((ViewGroup) shadowOf(browser).getView()).getChildAt(0), text);
    }
}
