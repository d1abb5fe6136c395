/*
 * Robolectric tests of the game list screen, MainActivity, started from the launcher through
 * TopActivity. They cover the first-run dialog, ROM search, the folder explorer, core selection,
 * help pages and opening entries of each file type. They also cover the per-game popup menu, with
 * box art downloaded from a local image server, swipe removal, the last-played button and view
 * types, and ads consent and the update check. Helpers read the screen through the RecyclerView's
 * child rows and compare it with the stored game table from AdState.listGames(). Steps are
 * followed by idle() or waitFor so that queued work settles before the assertions.
 */
package com.cyderel.retrobox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toolbar;

import com.epsxe.ePSXe_mk3.R;
import com.cyderel.retrobox.ads.AdStates;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.main.GameItem;
import com.cyderel.retrobox.main.UpdateChecker;
import com.google.android.gms.ads.AdView;

import imagesearch.ImageSearchServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static com.cyderel.retrobox.PlayTest.click;
import static com.cyderel.retrobox.PlayTest.file;
import static com.cyderel.retrobox.PlayTest.find;
import static com.cyderel.retrobox.PlayTest.idle;
import static com.cyderel.retrobox.PlayTest.waitFor;
import static com.cyderel.retrobox.PlayTest.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File storage;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric storage under which each test creates its roms folder.
        storage = Environment.getExternalStorageDirectory();
    }

    /** Starts the launcher activity as the home screen does and follows it to the game list. */
    private MainActivity launch() {
        // Uses the manifest launcher intent, so the test also fails if TopActivity stops being the
        // launcher.
        Intent home = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        TopActivity top = Robolectric.buildActivity(TopActivity.class, home).setup().get();
        idle();
        Intent next = shadowOf(top).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // TopActivity must hand over to MainActivity and finish itself.
        assertTrue(top.isFinishing());
        // Keeping the dialog shown before launch lets the wait detect a new dialog, such as the
        // first-run one, or rows for a non-empty library.
        AlertDialog before = dialog();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor(() -> dialog() != before || !rows(activity).isEmpty());
        return activity;
    }

    static List<View> rows(MainActivity activity) {
        // The RecyclerView's attached children are the rows laid out on screen, not every adapter
        // item.
        ViewGroup list = activity.findViewById(R.id.recycler_view);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(activity)) {
            titles.add(((TextView) row.findViewById(R.id.cardArticleTitle)).getText().toString());
        }
        return titles;
    }

    static View row(MainActivity activity, String title) {
        // An absent title gives indexOf -1, and get then throws, failing the test.
        return rows(activity).get(titles(activity).indexOf(title));
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private static void clickMenu(MainActivity activity, int id) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Hidden items fail here instead of being triggered through performIdentifierAction.
        assertTrue(menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
        idle();
    }

    private static List<String> table(Application app) {
        List<String> paths = new ArrayList<>();
        for (GameItem item : new AdState(app).listGames()) {
            // Only file names are kept, in the order the table returns them, so they can be
            // compared with the list titles.
            paths.add(new File(item.filePath).getName());
        }
        return paths;
    }

    private static Intent started(MainActivity activity, Class<?> target) {
        // Takes the next started intent off the queue, so each call checks a new start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(target.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void launcherOpensGameListAndEmptyLibraryShowsFirstRunDialog() throws Exception {
        MainActivity activity = launch();
        assertTrue(activity.findViewById(R.id.toolbar).isShown());
        assertTrue(activity.findViewById(R.id.footer_menu_rom_search).isShown());
        // On a fresh install the button names MD as the current console.
        assertEquals(activity.getString(R.string.current_core) + "MD",
                ((Button) activity.findViewById(R.id.select_cores)).getText().toString());
        assertTrue(dialog().isShowing());
        assertEquals(activity.getString(R.string.action_first_message_title), title(dialog()));
        // Dismissing the first-run dialog with its negative button leads to the usage help.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.help_usage), title(dialog()));
    }

    @Test
    public void romSearchStoresAndListsFoundRomsOrShowsNotFound() throws Exception {
        MainActivity activity = launch();
        dialog().dismiss();

        // With storage removed, the search must stop at the storage warning.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        click(activity.findViewById(R.id.footer_menu_rom_search));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String warning = activity.getString(R.string.action_dialog_storage_warning_title);
        waitFor(() -> title(dialog()).equals(warning));
        // After the sleep and idle the warning must still be the latest dialog, so no later dialog
        // replaced it.
        Thread.sleep(200);
        idle();
        assertEquals(warning, title(dialog()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        click(activity.findViewById(R.id.footer_menu_rom_search));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> title(dialog()).equals(activity.getString(R.string.string_not_found_rom_title)));
        AlertDialog notFound = dialog();
        assertEquals(activity.getString(R.string.action_help),
                notFound.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The neutral button of the not-found dialog reveals the folder path bar.
        click(notFound.getButton(AlertDialog.BUTTON_NEUTRAL));
        assertTrue(activity.findViewById(R.id.linear_layout_for_folder_path).isShown());

        File roms = new File(storage, "roms");
        file(roms, "Zelda.md", new byte[64]);
        file(roms, "beta.SMD", new byte[64]);
        file(roms, "sub/alpha.gen", new byte[64]);
        file(roms, "notes.txt", new byte[64]);
        // Of these five files, only three count as ROMs: notes.txt has a non-ROM extension, and
        // hidden.md lies under a dot folder. The upper-case extension and the sub folder are still
        // found.
        file(storage, ".hidden/hidden.md", new byte[64]);
        click(activity.findViewById(R.id.footer_menu_rom_search));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> titles(activity).size() == 3);
        // The list is sorted by name ignoring case, while the table keeps a different order.
        assertEquals(Arrays.asList("alpha.gen", "beta.SMD", "Zelda.md"), titles(activity));
        assertEquals(Arrays.asList("Zelda.md", "beta.SMD", "alpha.gen"), table(app));
        assertFalse(activity.findViewById(R.id.linear_layout_for_folder_path).isShown());
    }

    @Test
    public void folderExplorerWalksFoldersAndRemembersThemPerConsole() throws Exception {
        File roms = new File(storage, "roms");
        file(roms, "game.md", new byte[64]);
        file(roms, "pack.7z", new byte[64]);
        file(roms, "notes.txt", new byte[64]);
        file(roms, "sub/inner.gen", new byte[64]);
        MainActivity activity = launch();
        dialog().dismiss();
        EditText path = activity.findViewById(R.id.et_folder_path);

        click(activity.findViewById(R.id.footer_menu_rom_directory));
        // The folder view opens at the storage root.
        assertEquals(storage.getAbsolutePath(), path.getText().toString());
        String up = activity.getString(R.string.action_rom_directory_upon);
        assertEquals(up, titles(activity).get(0));
        click(row(activity, "roms"));
        // The up entry comes first. notes.txt is left out, and the 7z archive and the sub folder
        // are shown.
        assertEquals(Arrays.asList(up, "game.md", "pack.7z", "sub"), titles(activity));
        click(row(activity, "sub"));
        assertEquals(Arrays.asList(up, "inner.gen"), titles(activity));
        click(row(activity, up));
        // The up entry returns from sub to roms, and the path field follows.
        assertEquals(roms.getAbsolutePath(), path.getText().toString());

        // A new launch reopens the roms folder, which was remembered for MD.
        MainActivity again = launch();
        assertEquals(roms.getAbsolutePath(), ((EditText) again.findViewById(R.id.et_folder_path)).getText().toString());
        assertTrue(titles(again).contains("game.md"));
        new ConsoleSettings(app).setConsoleByCode("NES");
        // NES still has the "default" folder, so the folder choice is stored per console.
        assertEquals("default", new AdState(app).getRomDirectory());
        new ConsoleSettings(app).setConsoleByCode("MD");

        // Reset returns to the storage root, where roms is listed as a folder again.
        click(again.findViewById(R.id.button_folder_reset_default));
        assertEquals(storage.getAbsolutePath(), ((EditText) again.findViewById(R.id.et_folder_path)).getText().toString());
        assertTrue(titles(again).contains("roms"));
    }

    @Test
    public void coreSelectorRelabelsButtonAndListsThatConsolesGames() throws Exception {
        ConsoleSettings consoles = new ConsoleSettings(app);
        consoles.setConsoleByCode("NES");
        new AdState(app).addRomFile(file(storage, "roms/mario.nes", new byte[64]));
        consoles.setConsoleByCode("MD");
        new AdState(app).addRomFile(file(storage, "roms/sonic.md", new byte[64]));
        MainActivity activity = launch();
        // Only the games of the current console, MD, are listed.
        assertEquals(Arrays.asList("sonic.md"), titles(activity));

        click(activity.findViewById(R.id.select_cores));
        // The dialog items are taken to be in the same order as getConsoleCodes().
        shadowOf(dialog()).clickOnItem(consoles.getConsoleCodes().indexOf("NES"));
        waitFor(() -> titles(activity).equals(Arrays.asList("mario.nes")));
        assertEquals(activity.getString(R.string.current_core) + "NES",
                ((Button) activity.findViewById(R.id.select_cores)).getText().toString());
        assertEquals("NES", new ConsoleSettings(app).getConsoleCode());
    }

    @Test
    public void helpNoticeSaveDataHelpAndAuthorsPage() throws Exception {
        MainActivity activity = launch();
        dialog().dismiss();
        ConsoleSettings console = new ConsoleSettings(app);

        click(activity.findViewById(R.id.footer_menu_help));
        assertEquals(activity.getString(R.string.help_usage), title(dialog()));
        // The usage help text lists the file extensions the current console supports.
        assertTrue(shadowOf(dialog()).getMessage().toString().contains(console.getSupportedFileExtension()));
        clickMenu(activity, R.id.menu_notice);
        assertEquals(activity.getString(R.string.information_body), shadowOf(dialog()).getMessage().toString());
        clickMenu(activity, R.id.menu_help_save_data);
        assertEquals(activity.getString(R.string.help_save_data), title(dialog()));
        assertTrue(shadowOf(dialog()).getMessage().toString().contains(console.getSaveDataDirectory(false)));

        clickMenu(activity, R.id.menu_info);
        Intent intent = started(activity, HelpActivity.class);
        // The authors page is the asset named after the lower-case console code, md.
        assertEquals("file:///android_asset/authors/md.txt", intent.getStringExtra("FILE"));
        // A first read of zero or more proves that the asset exists and is not empty.
        assertTrue(app.getAssets().open("authors/md.txt").read() >= 0);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        assertEquals(intent.getStringExtra("FILE"),
                shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(help.getString(R.string.action_info), help.getActionBar().getTitle().toString());
        // The action bar home item closes the help page.
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());
    }

    /** Launches the game list and opens the roms folder in its folder view. */
    private MainActivity browseRoms() {
        MainActivity activity = launch();
        dialog().dismiss();
        click(activity.findViewById(R.id.footer_menu_rom_directory));
        click(row(activity, "roms"));
        return activity;
    }

    @Test
    public void openingEntriesStartsTheGameOrTheDecoderOrShowsAToast() throws Exception {
        File roms = new File(storage, "roms");
        file(roms, "game.md", new byte[64]);
        // These files hold only zero bytes; the test checks only which screen opening them starts.
        for (String name : new String[]{"a.7z", "b.rar", "c.ecm"}) {
            file(roms, name, new byte[64]);
        }
        // One zip holds two ROMs, one holds a single ROM, and one holds only text.
        zip(new File(roms, "multi.zip"), new byte[64], "x.md", "y.md");
        zip(new File(roms, "one.zip"), new byte[64], "z.md");
        zip(new File(roms, "text.zip"), new byte[64], "readme.txt");
        File gone = file(roms, "gone.md", new byte[64]);
        MainActivity activity = browseRoms();

        click(row(activity, "game.md"));
        assertEquals(new File(roms, "game.md").getAbsolutePath(),
                started(activity, GameStartActivity.class).getStringExtra("ROM_FILE"));
        // For MD, a zip with a single ROM starts the game directly, like a plain ROM.
        click(row(activity, "one.zip"));
        assertEquals(new File(roms, "one.zip").getAbsolutePath(),
                started(activity, GameStartActivity.class).getStringExtra("ROM_FILE"));
        // Other archives and the zip with two ROMs go to the decoder with their path in "FILE".
        for (String name : new String[]{"a.7z", "b.rar", "c.ecm", "multi.zip"}) {
            click(row(activity, name));
            assertEquals(new File(roms, name).getAbsolutePath(),
                    started(activity, FileDecActivity.class).getStringExtra("FILE"));
        }
        // A zip without a ROM starts nothing and shows the not-supported toast.
        click(row(activity, "text.zip"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(activity.getString(R.string.string_not_supported_file)));
        // The file is deleted after the folder was listed, so its row remains but points at
        // nothing.
        gone.delete();
        click(row(activity, "gone.md"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(activity.getString(R.string.string_file_no_exist)));

        // For PSX even the zip with a single ROM goes to the decoder.
        new ConsoleSettings(app).setConsoleByCode("PSX");
        MainActivity psx = browseRoms();
        click(row(psx, "one.zip"));
        assertEquals(new File(roms, "one.zip").getAbsolutePath(),
                started(psx, FileDecActivity.class).getStringExtra("FILE"));
    }

    @Test
    public void gameMenuRemovesDownloadsAndDeletesBoxArtShowsScreenshotsAndReports() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settings_display_show_box_art", true).apply();
        File roadRash = file(storage, "roms/Road Rash.md", new byte[64]);
        new AdState(app).addRomFile(roadRash);
        new AdState(app).addRomFile(file(storage, "roms/Tetris.md", new byte[64]));
        File images = Files.createTempDirectory("boxart").toFile();
        BufferedImage red = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 32 * 32; i++) {
            red.setRGB(i % 32, i / 32, 0xff0000);
        }
        // The image is a plain red 32x32 square, stored under a lower-case title without
        // extension; the test expects the search for "Road Rash.md" to return it.
        ImageIO.write(red, "png", new File(images, "road rash.png"));
        ImageSearchServer server = new ImageSearchServer(images);
        // The system property points the app's image search at the local server.
        System.setProperty("retrobox.imagesearch.url", server.getUrl());
        MainActivity activity = launch();
        assertEquals(Arrays.asList("Road Rash.md", "Tetris.md"), titles(activity));

        PopupMenu popup = openGameMenu(activity, "Road Rash.md");
        for (int id : new int[]{R.id.item_remove_rom, R.id.item_download_box_art,
                R.id.item_screenshot_viewer, R.id.item_notify_not_work_rom}) {
            assertTrue(popup.getMenu().findItem(id).isVisible());
        }
        clickItem(popup, R.id.item_download_box_art);
        // The download has completed by here, within the click and its idle, so the server can
        // stop.
        server.stop();
        assertNotNull(new AdState(app).getBoxArtPath("Road Rash.md"));
        // Red at (8, 8) shows that the row now displays the downloaded image.
        int pixel = pixel(row(activity, "Road Rash.md"), 8);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
        // Choosing the same item again removes the stored box art, and the row no longer shows
        // red.
        clickItem(openGameMenu(activity, "Road Rash.md"), R.id.item_download_box_art);
        assertNull(new AdState(app).getBoxArtPath("Road Rash.md"));
        pixel = pixel(row(activity, "Road Rash.md"), 8);
        assertFalse(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);

        clickItem(openGameMenu(activity, "Road Rash.md"), R.id.item_screenshot_viewer);
        assertEquals(roadRash.getAbsolutePath(), started(activity, ScreenshotActivity.class).getStringExtra("ROM_FILE_PATH"));

        clickItem(openGameMenu(activity, "Road Rash.md"), R.id.item_notify_not_work_rom);
        EditText comment = find(dialog().getWindow().getDecorView(), EditText.class);
        comment.setText("black screen");
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // The started intent is a wrapper, and the mail intent is carried in its EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains("FileName=Road Rash.md"));
        // The body ends with the marker line, then the typed comment, each followed by the line
        // separator.
        assertTrue(body.endsWith("::USER COMMENT" + System.lineSeparator() + "black screen" + System.lineSeparator()));

        clickItem(openGameMenu(activity, "Road Rash.md"), R.id.item_remove_rom);
        // Confirming removal drops the game from the list and the table, and deletes the file.
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(Arrays.asList("Tetris.md"), titles(activity));
        assertEquals(Arrays.asList("Tetris.md"), table(app));
        assertFalse(roadRash.exists());
    }

    /** The colour at (at, at) of the image a row of the list shows. */
    private static int pixel(View row, int at) {
        // The row image must be a BitmapDrawable, or the cast throws.
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.cardArticleImage)).getDrawable()).getBitmap().getPixel(at, at);
    }

    private static PopupMenu openGameMenu(MainActivity activity, String title) {
        click(row(activity, title).findViewById(R.id.cardArticleOptionMenu));
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void clickItem(PopupMenu popup, int id) {
        // Calls the popup's listener directly with the item, as a tap on it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        idle();
    }

    @Test
    public void swipeLastPlayedAndListOrGridViewsWithBoxArt() throws Exception {
        File sonic = file(storage, "roms/Sonic.md", new byte[64]);
        new AdState(app).addRomFile(sonic);
        new AdState(app).addRomFile(file(storage, "roms/Tetris.md", new byte[64]));
        MainActivity activity = launch();

        click(activity.findViewById(R.id.fab_last_play));
        // Before any game has been played, the button starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(row(activity, "Sonic.md"));
        Intent start = started(activity, GameStartActivity.class);
        GameStartActivity game = Robolectric.buildActivity(GameStartActivity.class, start).setup().get();
        // GameStartActivity goes on to SecondActivity, after which the button restarts Sonic.
        assertEquals(SecondActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        click(activity.findViewById(R.id.fab_last_play));
        assertEquals(sonic.getAbsolutePath(), started(activity, GameStartActivity.class).getStringExtra("ROM_FILE"));

        View tetris = row(activity, "Tetris.md");
        View list = activity.findViewById(R.id.recycler_view);
        float y = tetris.getTop() + tetris.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A horizontal drag across the Tetris row at its vertical centre, from x = 10 to the width
        // minus 10 in 30 px steps.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int x = 40; x <= list.getWidth() - 10; x += 30) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, list.getWidth() - 10, y, 0));
        idle();
        // The swipe removes the game from both the list and the table.
        assertEquals(Arrays.asList("Sonic.md"), titles(activity));
        assertEquals(Arrays.asList("Sonic.md"), table(app));

        assertTrue(displayScreenKeys().contains("settings_display_show_box_art"));
        Bitmap blue = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        new AdState(app).saveBoxArt("Sonic.md", blue);
        for (String type : new String[]{"grid", "simple_list", "grid_large"}) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("key_settings_display_view_type", type)
                    .putBoolean("settings_display_show_box_art", !type.equals("simple_list")).apply();
            clickMenu(activity, R.id.menu_preference);
            Intent settings = started(activity, DisplayPreferenceActivity.class);
            // Returning RESULT_OK from settings makes the list rebuild with the new type.
            shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
            boolean grid = !type.equals("simple_list");
            // Grid rows lay out vertically and list rows horizontally, which signals that the
            // rebuild has finished.
            waitFor(() -> rows(activity).size() == 1 && (grid ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL)
                    == ((LinearLayout) ((ViewGroup) row(activity, "Sonic.md")).getChildAt(0)).getOrientation());
            assertEquals(grid, ((RecyclerView) list).getLayoutManager() instanceof GridLayoutManager);
            View row = row(activity, "Sonic.md");
            int pixel = pixel(row, 4);
            // The blue box art shows only in the grid types, where it is turned on.
            assertEquals(grid, Color.blue(pixel) > 200 && Color.red(pixel) < 60);
        }
    }

    private List<String> displayScreenKeys() throws Exception {
        List<String> keys = new ArrayList<>();
        XmlResourceParser parser = app.getResources().getXml(R.xml.preference_display);
        // Collects every android:key attribute on any element of the display preference XML.
        while (parser.next() != XmlResourceParser.END_DOCUMENT) {
            String key = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
            if (key != null) {
                keys.add(key);
            }
        }
        return keys;
    }

    @Test
    public void consentChoiceRemoveAdsCheckAdsAndUpdateCheck() throws Exception {
        new AdState(app).setRemoveAdsPurchased(true);
        MainActivity activity = launch();
        // No toast is shown at launch.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(AdStates.AdLevel.NEED, new AdState(app).getAdLevel());

        // the consent SDK answers that the location is unknown, so the first start offers the privacy policy
        clickMenu(activity, R.id.menu_private_policy);
        // Declining in the policy dialog stores non-personalized ads.
        click(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(new AdState(app).isPersonalizedAdsAllowed());
        clickMenu(activity, R.id.menu_private_policy);
        // The neutral button opens the policy through a chooser, and the same dialog stays open
        // for the positive click below.
        click(dialog().getButton(AlertDialog.BUTTON_NEUTRAL));
        Intent browser = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https", browser.getData().getScheme());
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(new AdState(app).isPersonalizedAdsAllowed());

        MainActivity again = launch();
        ViewGroup main = again.findViewById(R.id.linearLayout_main);
        // The second child of the main layout is an AdView with no children of its own.
        assertTrue(main.getChildAt(1) instanceof AdView);
        assertEquals(0, ((AdView) main.getChildAt(1)).getChildCount());

        // A one-element array lets the anonymous callback record its call.
        final boolean[] upToDate = {false};
        new UpdateChecker().checkForUpdate(again, new UpdateChecker.UpdateCallback() {
            @Override
            public void onUpToDate() {
                upToDate[0] = true;
            }

            @Override
            public void onUpdateAvailable(int latestVersion, String message) {
            }
        });
        // The assertion runs right after checkForUpdate, so the up-to-date callback must already
        // have run by the time it returns.
        assertTrue(upToDate[0]);
    }
}
