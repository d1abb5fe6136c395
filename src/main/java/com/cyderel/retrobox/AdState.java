/*
 * Keeps per-console app data: a SQLite list of ROM paths, the file paths of saves, states, cheats,
 * screenshots and box art under one storage folder, and SharedPreferences values for BIOS files,
 * ROM folders and ad, consent and purchase flags. The base folder comes from ConsoleSettings once,
 * in the constructor. The current console is read again on each call to pick the table name and
 * some preference keys, so the same call can reach different data after the console changes. Each
 * database method opens its own RomDatabaseHelper connection and closes it before returning.
 * getAdLevel combines the purchase flag, the rewarded-video timestamp and the warning count into
 * one ad level.
 */
package com.cyderel.retrobox;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.cyderel.retrobox.ads.AdStates;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.console.LayoutPrefs;
import com.cyderel.retrobox.main.GameItem;
import com.cyderel.retrobox.utility.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.PatternSyntaxException;

public class AdState {
    /**
     * Picks the folder and suffix that getDataPath builds. KEY_PLAY_BACK_STATE_SAVE_DATA and
     * KEY_MCD_DATA yield stems rather than finished file names, and KEY_WSC_EEPDATA yields one
     * file that every ROM shares.
     */
    public enum SaveKey {
        KEY_STATE_SAVE_DATA, KEY_SAVE_DATA, KEY_CHEAT_DATA, KEY_PLAY_BACK_STATE_SAVE_DATA, KEY_RTC_DATA, KEY_WSC_EEPDATA, KEY_MCD_DATA
    }

    /**
     * Base folder for every file path built here, read once in the constructor. Subfolder names
     * such as "autostate/" are appended to it with no separator added.
     */
    private String storagePath = null;
    private Context context = null;
    /**
     * Preference file for the settings and counters kept here. The rewarded-video timestamp lives
     * in rewardedPrefsName, and the snapshot format and memory card mode come from the default
     * shared preferences.
     */
    private final String userPrefsName = "prefs_user_settings";
    private final String rewardedPrefsName = "prefs_rewarded_video";
    private LayoutPrefs layoutPrefs = null;

    /**
     * Reads the save-data directory with the argument false. getDefaultSavePath asks
     * ConsoleSettings with true instead, so the two may use different bases.
     */
    public AdState(Context context) {
        this.context = context;
        layoutPrefs = new LayoutPrefs(this.context);
        storagePath = new ConsoleSettings(context).getSaveDataDirectory(false);
    }

    /**
     * Returns false for a null path, for a missing file, or when the delete itself fails.
     */
    public boolean deleteFile(String filePath) {
        if (filePath == null) {
            return false;
        }
        File saveFile = new File(filePath);
        if (saveFile.exists()) {
            return saveFile.delete();
        }
        return false;
    }

    /**
     * Returns the new row id, or -1 when the path can't be resolved, the name is rejected, the ROM
     * is already listed, no database opens or the disk is full.
     */
    public long addRomFile(File romFile) {
        long result = -1;
        ContentValues cv = new ContentValues();
        String canonicalPath;
        // The canonical path is the primary key, so one file reached through different paths, such
        // as with ".." or a symbolic link, gets only one row.
        try {
            canonicalPath = romFile.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        }
        // String.matches needs the whole name to match, so this rejects only a name that is
        // exactly one double-quote character.
        if (romFile.getName().matches("\"")) {
            return result;
        }
        // Looking the path up first keeps an already listed ROM from reaching insert, so the
        // caller gets -1 instead of a primary-key conflict.
        if (!isRomInDatabase(canonicalPath)) {
            RomDatabaseHelper helper = new RomDatabaseHelper(context);
            SQLiteDatabase db = helper.getWritableDatabase();
            if (db != null) {
                try {
                    cv.put("rom_path", canonicalPath);
                    // The row goes into the current console's table; SQLiteDatabase.insert returns
                    // -1 on error.
                    result = db.insert(getRomTableName(), null, cv);
                } catch (SQLiteFullException e) {
                    e.printStackTrace();
                }
                db.close();
            }
        }
        return result;
    }

    /**
     * Returns the number of rows removed, which is 0 or 1 because rom_path is the primary key, or
     * -1 on a database error. IOException from resolving the canonical path goes to the caller.
     */
    public long deleteRomFile(File romFile) throws IOException {
        long result = -1;
        RomDatabaseHelper helper = new RomDatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        String canonicalPath;
        canonicalPath = romFile.getCanonicalPath();
        if (db != null) {
            try {
                result = db.delete(getRomTableName(), "rom_path=?", new String[]{canonicalPath});

            } catch (SQLiteException e) {
                e.printStackTrace();
            } finally {
                db.close();
            }
        }
        return result;
    }

    /**
     * Lists the current console's ROMs sorted by path. Any SQLite error gives an empty list and
     * rebuilds the table empty through resetRomTable.
     */
    public List<GameItem> listGames() {
        final String SELECT_QUERY = "select * from " + getRomTableName() + " ORDER BY rom_path ASC;";
        List<GameItem> list;
        try {
            list = queryRomList(SELECT_QUERY);
        } catch (SQLiteException e) {
            e.printStackTrace();
            list = new ArrayList<>();
            resetRomTable();
        }
        return list;
    }

    /**
     * Drops and recreates only the current console's table, so its rows are lost and the other
     * consoles keep theirs. Returns false only when the disk fills during the rebuild.
     */
    public boolean resetRomTable() {
        boolean ret = true;
        RomDatabaseHelper helper = new RomDatabaseHelper(context);
        SQLiteDatabase db;
        try {
            db = helper.getWritableDatabase();
        } catch (SQLiteFullException e) {
            // When even opening the database fails because the disk is full, the whole database
            // file is deleted. All consoles lose their lists, yet true is returned.
            context.deleteDatabase(helper.getDatabaseName());
            return true;
        }
        try {
            // Dropping first clears any broken or mismatched table; the create then gives the
            // one-column layout that onCreate also uses.
            db.execSQL("drop table if exists " + getRomTableName() + ";");
            db.execSQL("create table if not exists " + getRomTableName() + "(rom_path TEXT PRIMARY KEY);");
        } catch (SQLiteFullException e) {
            e.printStackTrace();
            ret = false;
        }
        db.close();
        return ret;
    }

    /**
     * Builds the path for one kind of per-ROM data and creates its folder if needed. Returns null
     * when the folder can't be made. For numbered state slots it may scan the disk to reuse an
     * existing file.
     */
    public String getDataPath(String romPath, SaveKey key, int slotNum) {
        String saveDir = null;
        String fileName = null;
        String saveFilePath;
        boolean prefix = false;
        switch (key) {
            case KEY_STATE_SAVE_DATA:
                // Slot 0 is the automatic state: "Zelda.gba" gives "autostate/Zelda.state". Slot 3
                // goes to "state/" with suffix ".state3" and a timestamp inserted after the name.
                if (slotNum == 0) {
                    saveDir = storagePath + "autostate/";
                    fileName = ".state";
                } else {
                    saveDir = storagePath + "state/";
                    fileName = ".state" + slotNum;
                    prefix = true;
                }
                break;
            case KEY_SAVE_DATA:
                saveDir = storagePath + "save/";
                // Under the "save/" folder, NDS battery saves use ".dsv" and every other console
                // uses ".sav".
                if (new ConsoleSettings(context).isCurrentConsole("NDS")) {
                    fileName = ".dsv";
                } else {
                    fileName = ".sav";
                }
                break;
            case KEY_MCD_DATA:
                saveDir = storagePath + "save/";
                fileName = ".mcr";
                break;
            case KEY_CHEAT_DATA:
                saveDir = storagePath + "cheat/";
                fileName = ".cheat";
                break;
            case KEY_PLAY_BACK_STATE_SAVE_DATA:
                saveDir = storagePath + "autostate/playBack/";
                fileName = ".state";
                break;
            case KEY_RTC_DATA:
                saveDir = storagePath + "save/";
                fileName = ".rtc";
                break;
            case KEY_WSC_EEPDATA:
                saveDir = storagePath + "save/";
                fileName = ".dat";
                break;
        }
        if (saveDir == null || fileName == null) {
            return null;
        }

        File romFile = new File(romPath);
        // Creates the folder as a side effect, so merely asking for a path can create empty
        // folders.
        if (!ensureDirectory(saveDir)) {
            return null;
        }

        // The ROM's folder and extension are dropped: "/roms/Zelda.gba" becomes "Zelda". ROMs with
        // the same base name in different folders therefore share these files.
        String romName = FileUtils.removeExtension(romFile.getName());

        // Returns "autostate/playBack/Zelda" with no suffix. deleteData treats its parent folder
        // as the unit to remove.
        if (key == SaveKey.KEY_PLAY_BACK_STATE_SAVE_DATA) {
            saveFilePath = saveDir + romName;
            return saveFilePath;
        } else if (key == SaveKey.KEY_WSC_EEPDATA) {
            // The name ignores the ROM, so all ROMs read and write the same "save/eeprom.dat".
            saveFilePath = saveDir + "eeprom" + fileName;
            return saveFilePath;
        } else if (key == SaveKey.KEY_MCD_DATA) {
            // In "individual" mode each ROM gets its own card stem "<rom>_mcd"; any other value,
            // including the default "share", makes all ROMs share the stem "mcd". deleteData
            // appends "1.mcr" and "2.mcr" to this stem.
            if (PreferenceManager.getDefaultSharedPreferences(context).getString("key_list_memory_card_mode_psx", "share").equals("individual")) {
                saveFilePath = saveDir + romName + "_mcd";
            } else {
                saveFilePath = saveDir + "mcd";
            }
            return saveFilePath;
        }
        if (!prefix) {
            // Unnumbered kinds end here, for example "save/Zelda.sav" or "cheat/Zelda.cheat".
            saveFilePath = saveDir + romName + fileName;
        } else {
            saveFilePath = saveDir + romName + "_*" + fileName;
        }

        // numbered slots carry a timestamp: reuse an existing file or create a new name
        if (prefix) {
            // The pattern "Zelda_*.state3" becomes the regex "Zelda_.*\.state3". It must match a
            // whole file name, so slot 3 never picks up "Zelda_x.state30". The search also enters
            // subfolders of "state/".
            FileSearcher filesearch = new FileSearcher();
            File[] ret = filesearch.search(saveDir, romName + "_*" + fileName);
            if (ret == null || ret.length == 0) {
                // Slashes and colons become "-" and spaces become "_" so the timestamp can be used
                // in a file name. A slot with no file gets a fresh name on each call, until a file
                // is written under it.
                final String date = FileUtils.getCurrentTimestamp().replaceAll("/", "-").replaceAll(":", "-").replaceAll(" ", "_");
                final String timestamp = "_" + date;
                saveFilePath = saveDir + romName + timestamp + fileName;
            } else {
                // FileSearcher keeps results sorted by path, so when several timestamped files
                // exist for one slot, the lowest path is reused.
                saveFilePath = ret[0].getAbsolutePath();
            }
        }
        return saveFilePath;
    }

    /**
     * Unlike getDataPath, this doesn't create the folder: "/roms/Pokemon.gba" gives
     * ".../gba/save/Pokemon.sav" under the base from getSaveDataDirectory(true).
     */
    public String getDefaultSavePath(String romPath) {
        String saveDir = new ConsoleSettings(context).getSaveDataDirectory(true) + "/gba/save/";

        File romFile = new File(romPath);
        String saveFilePath;
        String romName = FileUtils.removeExtension(romFile.getName());

        saveFilePath = saveDir + romName + ".sav";
        return saveFilePath;
    }

    /**
     * Removes the data that getDataPath points to and returns that path, or a pattern for memory
     * cards, or null when no path can be built. Missing files are skipped without error.
     */
    public String deleteData(String romPath, SaveKey key, int slotNum) {
        String saveFilePath = getDataPath(romPath, key, slotNum);
        if (saveFilePath == null) {
            return null;
        }
        File saveFile = new File(saveFilePath);
        if (key == SaveKey.KEY_PLAY_BACK_STATE_SAVE_DATA) {
            // The whole "autostate/playBack/" folder is removed recursively, so playback data of
            // every ROM goes, not only this ROM's.
            String saveFileDir = saveFile.getParent();
            FileUtils.deleteRecursively(new File(saveFileDir));
        } else if (key == SaveKey.KEY_MCD_DATA) {
            // The stem from getDataPath gets card numbers 1 and 2: "mcd" gives "mcd1.mcr" and
            // "mcd2.mcr". In share mode these are the cards that all ROMs use.
            String mcdAPath = saveFilePath + "1.mcr";
            String mcdBPath = saveFilePath + "2.mcr";
            File mcdAFile = new File(mcdAPath);
            if (mcdAFile.exists()) {
                mcdAFile.delete();
            }
            File mcdBFile = new File(mcdBPath);
            if (mcdBFile.exists()) {
                mcdBFile.delete();
            }
            // The returned value is a wildcard pattern, not a real file, since two files were
            // deleted.
            saveFilePath += "*.mcr";
        } else {
            if (saveFile.exists()) {
                saveFile.delete();
            }
        }
        if (key == SaveKey.KEY_STATE_SAVE_DATA) {
            File romFile = new File(romPath);
            // Screenshots are keyed by the full file name with its extension, for example
            // "Zelda.gba.jpg.state3", unlike the state file itself, which drops the extension.
            String imagePath = getStateScreenshotPath(romFile.getName(), slotNum);
            if (imagePath != null) {
                File saveImageFile = new File(imagePath);
                if (saveImageFile.exists()) {
                    saveImageFile.delete();
                }
            }
        }
        return saveFilePath;
    }

    /**
     * Returns "sys/key_macro.m" under the base folder after creating "sys/", or null if that
     * folder can't be made.
     */
    public String getControllerProfilePath() {
        String sysPath = storagePath + "sys/";
        if (!ensureDirectory(sysPath)) {
            return null;
        }
        return sysPath + "key_macro.m";
    }

    /**
     * Returns the base folder itself, with no subfolder added.
     */
    public String getPspSystemDirectory() {
        return storagePath;
    }

    /**
     * The folder isn't created here, unlike most paths this class returns.
     */
    public String getDataDirectory() {
        return storagePath + "assets/";
    }

    /**
     * Read-only media counts as accessible too, so true doesn't mean files can be written.
     */
    public boolean isStorageAccessible() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Writes a state screenshot as JPEG at quality 100. Null input or a negative slot does
     * nothing. Slot 0 goes to "autostate/" and other slots to "state/". Write errors are only
     * printed.
     */
    public void saveThumbnail(String romName, Bitmap bitmap, int slotNum) {
        if (romName == null || bitmap == null || slotNum < 0) {
            return;
        }
        String stateDir = storagePath + "autostate/";
        if (slotNum != 0) {
            stateDir = storagePath + "state/";
        }
        if (!ensureDirectory(stateDir)) {
            return;
        }
        // The name is the ROM name plus ".jpg.state" and the slot number. getStateScreenshotPath
        // and deleteData look it up under the same name.
        String path = stateDir + romName + ".jpg.state" + slotNum;
        FileOutputStream out;
        try {
            out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the image that saveThumbnail writes: "Zelda.gba" with slot 0 gives
     * "autostate/Zelda.gba.jpg.state0". Returns null if that file doesn't exist.
     */
    public String getStateScreenshotPath(String romName, int slotNum) {
        String stateDir = storagePath + "autostate/";
        String path = null;

        if (slotNum != 0) {
            stateDir = storagePath + "state/";
            path = stateDir + romName + ".jpg.state" + slotNum;
        } else {
            path = stateDir + romName + ".jpg.state" + slotNum;
        }
        File imageFile = new File(path);
        if (!imageFile.exists()) {
            return null;
        }
        return path;
    }

    /**
     * Returns the target path even when writing fails, so a non-null result doesn't prove the file
     * exists. An existing box art file of the same format is overwritten.
     */
    public String saveBoxArt(String romPath, Bitmap bitmap) {
        String saveDir = storagePath + "autostate/";
        String path;
        if (!ensureDirectory(saveDir)) {
            return null;
        }
        String ext = "jpg";
        String fileFormat = getSnapshotFormat();
        switch (fileFormat) {
            case "JPEG":
                ext = "jpg";
                break;
            case "PNG":
                ext = "png";
                break;
        }
        // The format only picks the file extension. The bitmap is always JPEG-compressed, so a
        // ".png.boxart" file holds JPEG data. The ROM path is used with only its extension
        // stripped, so any directories in it are made under "autostate/".
        path = saveDir + FileUtils.removeExtension(romPath) + "." + ext + ".boxart";
        // The parent folders come from the ROM path, so they must exist before the stream opens.
        new File(path).getParentFile().mkdirs();
        FileOutputStream out;
        try {
            out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * The ".jpg" variant wins when both exist; the ROM path is stripped of its extension as in
     * saveBoxArt.
     */
    public String getBoxArtPath(String romPath) {
        String saveDir = storagePath + "autostate/";
        String path;
        path = saveDir + FileUtils.removeExtension(romPath) + ".jpg.boxart";
        File imageFile = new File(path);
        if (!imageFile.exists()) {
            path = saveDir + FileUtils.removeExtension(romPath) + ".png.boxart";
            imageFile = new File(path);
            if (!imageFile.exists()) {
                return null;
            }
        }
        return path;
    }

    /**
     * Copies an image file in as box art and returns false if opening, copying or closing fails.
     * romPath is used as given, while saveBoxArt and getBoxArtPath strip an extension first, so
     * getBoxArtPath finds the copy only when romPath here already has that stripped form.
     */
    public boolean copyBoxArt(String originPath, String romPath) {
        String saveDir = storagePath + "autostate/";
        String path;
        if (!ensureDirectory(saveDir)) {
            return false;
        }
        // Both older variants go first; otherwise a stale ".jpg" copy would keep winning in
        // getBoxArtPath over a new ".png" one.
        deleteFile(saveDir + romPath + ".jpg.boxart");
        deleteFile(saveDir + romPath + ".png.boxart");
        path = saveDir + romPath + "." + FileUtils.getExtension(originPath) + ".boxart";
        File fileFrom = new File(originPath);
        File fileTo = new File(path);
        FileChannel fromChannel = null;
        FileChannel toChannel = null;
        boolean result = true;
        try {
            fromChannel = new FileInputStream(fileFrom).getChannel();
            toChannel = new FileOutputStream(fileTo).getChannel();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        try {
            // A single transfer call copies the source from offset 0 through its full size.
            fromChannel.transferTo(0, fromChannel.size(), toChannel);
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } finally {
            // Each channel is closed on its own, so a failure closing one still lets the other
            // close, and any close failure makes the result false.
            if (fromChannel != null) {
                try {
                    fromChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                }
            }
            try {
                toChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    /**
     * Saves a screenshot under "others/" with the first free four-digit counter. Returns the path
     * even if writing fails, or null when the folder can't be made.
     */
    public String saveSnapshot(String romName, Bitmap bitmap) {
        String saveDir = storagePath + "others/";
        String path;
        if (!ensureDirectory(saveDir)) {
            return null;
        }
        String timestamp = "0000";
        String format = getSnapshotFormat();
        Bitmap.CompressFormat compressFormat;
        String ext;
        switch (format) {
            case "PNG":
                compressFormat = Bitmap.CompressFormat.PNG;
                ext = ".png";
                break;
            case "JPEG":
            default:
                compressFormat = Bitmap.CompressFormat.JPEG;
                ext = ".jpg";
                break;
        }
        int cnt = 0;
        // For "Mario" in JPEG format the loop tries "Mario-0000.jpg", then "Mario-0001.jpg", and
        // so on, stopping at the first name that doesn't exist.
        for (int i = 0; i < 1000; i++) {
            timestamp = String.format(Locale.US, "%1$04d", cnt);
            File file = new File(saveDir + romName + "-" + timestamp + ext);
            if (file.exists() == false) {
                break;
            }
            cnt++;
        }
        // If all 1000 names exist, the counter text stays "0999" from the last pass, so that file
        // is overwritten.
        path = saveDir + romName + "-" + timestamp + ext;
        FileOutputStream out;
        try {
            out = new FileOutputStream(path);
            bitmap.compress(compressFormat, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }

    private String getSnapshotFormat() {
        // Only "PNG" and "JPEG" are handled. Other values fall back to JPEG in saveSnapshot and
        // to "jpg" in saveBoxArt.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("list_other_snap_shot_format_key", "JPEG");
    }

    /**
     * Collects the snapshots saved for a ROM: every JPEG match first, then every PNG match, each
     * group in path order. The list is empty when the folder can't be made or nothing matches.
     */
    public java.util.List<String> getOtherImagePaths(String romPath) {
        String saveDir = storagePath + "others/";
        List<String> paths = new ArrayList<>();

        if (!ensureDirectory(saveDir)) {
            return paths;
        }
        // Only the base name without its extension is matched. The prefix and the "-" separator
        // follow the names that saveSnapshot writes.
        String romName = FileUtils.removeExtension(romPath);
        File romFile = new File(romName);
        FileSearcher filesearch = new FileSearcher();
        File[] ret = filesearch.search(saveDir, romFile.getName() + "-*.jpg");
        if (ret != null) {
            for (int i = 0; i < ret.length; i++) {
                paths.add(ret[i].getAbsolutePath());
            }
        }
        // One searcher keeps adding to the same result set, so without this clear the second array
        // would repeat the JPEG matches.
        filesearch.clear();
        ret = filesearch.search(saveDir, romFile.getName() + "-*.png");
        if (ret != null) {
            for (int i = 0; i < ret.length; i++) {
                paths.add(ret[i].getAbsolutePath());
            }
        }
        return paths;
    }

    /**
     * Layout storage is handled entirely by the LayoutPrefs made in the constructor; these three
     * methods only pass calls through.
     */
    public LayoutPrefs.PositionData loadLayout(LayoutPrefs.ScreenType screenType, LayoutPrefs.Orientation orientation) {
        return layoutPrefs.loadLayout(screenType, orientation);
    }

    public void saveLayout(LayoutPrefs.ScreenType screenType, LayoutPrefs.Orientation orientation, int viewSize, int x, int y, int right, int bottom) {
        layoutPrefs.saveLayout(screenType, orientation, viewSize, x, y, right, bottom);
    }

    public void clearLayouts() {
        layoutPrefs.clearLayouts();
    }

    /**
     * Fixed product id of the in-app item that removes ads.
     */
    public String getSkuId() {
        return "app_item_remove_ad";
    }

    /**
     * Each console has its own key from ConsoleSettings; "default" comes back when none was
     * stored.
     */
    public String getRomDirectory() {
        ConsoleSettings consoleSettings = new ConsoleSettings(context);
        String key = consoleSettings.getRomDirectoryKey();
        SharedPreferences preferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
        return preferences.getString(key, "default");
    }

    public void setRomDirectory(String romPath) {
        if (context == null) {
            return;
        }
        ConsoleSettings consoleSettings = new ConsoleSettings(context);
        String key = consoleSettings.getRomDirectoryKey();
        SharedPreferences preferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, romPath);
        editor.apply();
    }

    /**
     * False until setFirstSetupDone(true) has been stored.
     */
    public boolean isFirstSetupDone() {
        SharedPreferences preferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
        return preferences.getBoolean("APPLICATION_FIRST_SETUP_STATUS", false);
    }

    public void setFirstSetupDone(boolean val) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("APPLICATION_FIRST_SETUP_STATUS", val);
        editor.apply();
    }

    /**
     * Looks up a stored BIOS path and returns "none" when unset, or "" without a context. For
     * consoles other than NDS the key depends only on the console and biosCode is ignored.
     */
    public String getBiosPath(String biosCode) {
        if (context == null) {
            return "";
        }
        String key = "BIOS_FILE";
        String consoleCode = new ConsoleSettings(context).getConsoleCode();
        // Consoles not listed in the switch share the plain "BIOS_FILE" key.
        switch (consoleCode) {
            case "NES":
                key = "BIOS_FILE_NES";
                break;
            case "PSX":
                key = "BIOS_FILE_PSX";
                break;
            case "PCE":
                key = "BIOS_FILE_PCE";
                break;
            case "GBA":
                key = "BIOS_FILE_GBA";
                break;
            case "NDS":
                // For NDS, biosCode picks one of three files; any code other than the firmware and
                // ARM9 codes maps to the ARM7 BIOS key.
                if (biosCode.equals("NDS_FW")) {
                    key = "FW_FILE_NDS";
                } else if (biosCode.equals("NDS_BIOS_ARM9")) {
                    key = "BIOS_ARM9_FILE_NDS";
                } else {
                    key = "BIOS_ARM7_FILE_NDS";
                }
                break;
        }
        SharedPreferences preferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
        return preferences.getString(key, "none");
    }

    /**
     * The key mapping must match getBiosPath exactly, or a stored path is never read back.
     */
    public void setBiosPath(String biosCode, String filePath) {
        if (context == null) {
            return;
        }
        String key = "BIOS_FILE";
        String consoleCode = new ConsoleSettings(context).getConsoleCode();
        switch (consoleCode) {
            case "NES":
                key = "BIOS_FILE_NES";
                break;
            case "PSX":
                key = "BIOS_FILE_PSX";
                break;
            case "PCE":
                key = "BIOS_FILE_PCE";
                break;
            case "GBA":
                key = "BIOS_FILE_GBA";
                break;
            case "NDS":
                if (biosCode.equals("NDS_FW")) {
                    key = "FW_FILE_NDS";
                } else if (biosCode.equals("NDS_BIOS_ARM9")) {
                    key = "BIOS_ARM9_FILE_NDS";
                } else {
                    key = "BIOS_ARM7_FILE_NDS";
                }
                break;
        }
        SharedPreferences preferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, filePath);
        editor.apply();
    }

    // ------------------------------------------------------------------
    // NDS GBA_SLOT
    public String getGbaSlotRomPath() {
        if (context == null) {
            return "";
        }
        String key = "NDS_GBA_SLOT_FILE";
        SharedPreferences preferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
        return preferences.getString(key, "none");
    }

    // 게임보이 카트리지
    public void setGbaSlotRomPath(String filePath) {
        if (context == null) {
            return;
        }
        String key = "NDS_GBA_SLOT_FILE";
        SharedPreferences preferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, filePath);
        editor.apply();
    }

    /**
     * Path of the save file for that GBA slot cartridge; it uses the same defaults as the ROM path
     * above.
     */
    public String getGbaSlotSavePath() {
        if (context == null) {
            return "";
        }
        String key = "NDS_GBA_SLOT_SAVE_FILE";
        SharedPreferences preferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
        return preferences.getString(key, "none");
    }

    // gba_slot_save_file
    public void setGbaSlotSavePath(String filePath) {
        if (context == null) {
            return;
        }
        String key = "NDS_GBA_SLOT_SAVE_FILE";
        SharedPreferences preferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, filePath);
        editor.apply();
    }

    /**
     * Stored ad click counter. The getter returns 0 when nothing is stored and, unlike the setter,
     * has no null-context check.
     */
    public void setClickCount(int value) {
        if (context == null) {
            return;
        }
        String key = "AD_CLICK_COUNT";
        SharedPreferences preferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public int getClickCount() {
        String key = "AD_CLICK_COUNT";
        SharedPreferences preferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
        return preferences.getInt(key, 0);
    }

    /**
     * Stored time of the last ad click, as a long; 0 when nothing is stored.
     */
    public void setLastClickTime(long value) {
        if (context == null) {
            return;
        }
        String key = "AD_CLICK_LAST_TIME";
        SharedPreferences preferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public long getLastClickTime() {
        String key = "AD_CLICK_LAST_TIME";
        SharedPreferences preferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
        return preferences.getLong(key, 0);
    }

    /**
     * Stores the start of a rewarded-video period in its own preference file. A value of 0 means
     * no active reward.
     */
    public void setRewardTimestamp(long value) {
        if (context == null) {
            return;
        }
        String key = "AD_REWARDED_VIDEO_LAST_TIME";
        SharedPreferences preferences = context.getSharedPreferences(rewardedPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * True while less than 15 minutes (900 seconds) have passed since the stored timestamp. A
     * reward from 600 seconds ago counts as active; one from 1200 seconds ago doesn't, and the
     * stored value is cleared as well.
     */
    private boolean isRewardedVideoActive() {
        String key = "AD_REWARDED_VIDEO_LAST_TIME";
        SharedPreferences preferences = context.getSharedPreferences(rewardedPrefsName, Context.MODE_PRIVATE);
        long value = preferences.getLong(key, 0);
        if (value == 0) {
            return false;
        }
        final long current = System.currentTimeMillis();
        final double timeElapsed = (current - value) / 1000.0; // time elapsed in seconds
        if (timeElapsed < (60 * 15)) {
            return true;
        }
        // Clearing the expired timestamp makes later calls stop at the zero check without doing
        // the time arithmetic.
        setRewardTimestamp(0);
        return false;
    }

    /**
     * Stores whether the user allows personalized ads.
     */
    public void setAdConsent(boolean enabled) {
        String key = "PERSONALIZED_AD_STATUS";
        SharedPreferences preferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, enabled);
        editor.apply();
    }

    /**
     * Personalized ads count as allowed until a value is stored.
     */
    public boolean isPersonalizedAdsAllowed() {
        String key = "PERSONALIZED_AD_STATUS";
        SharedPreferences preferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, true);
    }

    /**
     * Stores whether the user is treated as inside the EEA or at an unknown location.
     */
    public void setLocationInEeaOrUnknown(boolean eeaOrUnknown) {
        String key = "LOCATION_IN_EEA_OR_UNKNOWN";
        SharedPreferences preferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, eeaOrUnknown);
        editor.apply();
    }

    /**
     * Consent counts as not required until a location result is stored.
     */
    public boolean isConsentRequired() {
        String key = "LOCATION_IN_EEA_OR_UNKNOWN";
        SharedPreferences preferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, false);
    }

    /**
     * Checks in a fixed order: a purchased ad removal or an active rewarded video gives NOT_NEED.
     * Only then does the warning count decide between WARNING and NEED.
     */
    public AdStates.AdLevel getAdLevel() {
        if (isPurchasedItemAdHide()) {
            return AdStates.AdLevel.NOT_NEED;
        }

        if (isRewardedVideoActive()) {
            return AdStates.AdLevel.NOT_NEED;
        }

        final int level = getWarningCount();
        // The threshold is strict: a count of 6 still gives NEED, and 7 or more gives WARNING.
        if (level > 6) {
            return AdStates.AdLevel.WARNING;
        } else {
            return AdStates.AdLevel.NEED;
        }
    }

    /**
     * Stored warning count that getAdLevel compares with its threshold; 0 when nothing is stored.
     */
    public void setWarningCount(int level) {
        if (context == null) {
            return;
        }
        String key = "AD_WARNING_LEVEL";
        SharedPreferences preferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, level);
        editor.apply();
    }

    public int getWarningCount() {
        String key = "AD_WARNING_LEVEL";
        SharedPreferences preferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
        return preferences.getInt(key, 0);
    }

    /**
     * Stored purchase flag; when true, getAdLevel returns NOT_NEED before checking anything else.
     */
    public void setRemoveAdsPurchased(boolean hide) {
        if (context == null) {
            return;
        }
        String key = "PURCHASED_ITEM_AD_HIDE";
        SharedPreferences preferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, hide);
        editor.apply();
    }

    private boolean isPurchasedItemAdHide() {
        String key = "PURCHASED_ITEM_AD_HIDE";
        SharedPreferences preferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, false);
    }

    /**
     * The key comes from ConsoleSettings, so each console keeps its own mode. The getter falls
     * back to "AUTO".
     */
    public void setRomDirectoryMode(String value) {
        if (context == null) {
            return;
        }
        ConsoleSettings consoleSettings = new ConsoleSettings(context);
        String key = consoleSettings.getGameListModeKey();
        SharedPreferences preferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public String getRomDirectoryMode() {
        if (context == null) {
            return "AUTO";
        }
        ConsoleSettings consoleSettings = new ConsoleSettings(context);
        String key = consoleSettings.getGameListModeKey();
        SharedPreferences preferences = context.getSharedPreferences(userPrefsName, Context.MODE_PRIVATE);
        return preferences.getString(key, "AUTO");
    }

    /**
     * Maps the current console to one of the eleven tables made in onCreate. Other console codes
     * give an empty string, which callers put straight into SQL.
     */
    private String getRomTableName() {
        String key = "";
        String consoleCode = new ConsoleSettings(context).getConsoleCode();
        switch (consoleCode) {
            case "PSX":
                key = "rom_table_psx";
                break;
            case "SNES":
                key = "rom_table_snes";
                break;
            case "NES":
                key = "rom_table_nes";
                break;
            case "GBA":
                key = "rom_table_gba";
                break;
            case "GBC":
                key = "rom_table_gbc";
                break;
            case "WSC":
                key = "rom_table_wsc";
                break;
            case "PCE":
                key = "rom_table_pce";
                break;
            case "MD":
                key = "rom_table_md";
                break;
            case "N64":
                key = "rom_table_n64";
                break;
            case "NDS":
                key = "rom_table_nds";
                break;
            case "PSP":
                key = "rom_table_psp";
                break;
        }
        return key;
    }

    /**
     * Checks if the path already has a row in the current console's table. Query errors are logged
     * and treated as not found.
     */
    private boolean isRomInDatabase(String romPath) {
        RomDatabaseHelper helper = new RomDatabaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        boolean ret = false;
        final String SELECT_QUERY = "select * from " + getRomTableName() + " where rom_path=?;";
        if (db != null) {
            Cursor cursor;
            try {
                cursor = db.rawQuery(SELECT_QUERY, new String[]{romPath});
                // moveToFirst returns true exactly when at least one row came back.
                ret = cursor.moveToFirst();
                cursor.close();
            } catch (SQLiteException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
            db.close();
        }
        return ret;
    }

    /**
     * Turns each row into a GameItem whose title is the file name with its extension. An exception
     * from rawQuery isn't caught here; it reaches listGames.
     */
    private List<GameItem> queryRomList(String query) {
        List<GameItem> list = new ArrayList<GameItem>();
        RomDatabaseHelper helper = new RomDatabaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        if (db != null) {
            Cursor cursor;
            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                GameItem item = new GameItem();
                // Column 0 is rom_path, the table's only column.
                String filePath = cursor.getString(0);
                File file = new File(filePath);
                item.filePath = filePath;
                item.title = file.getName();
                // The cover is the slot 0 state screenshot, which saveThumbnail names after the
                // full file name, so this lookup finds it when the same name was used there.
                item.coverPath = getStateScreenshotPath(item.title, 0);
                list.add(item);
            }
            db.close();
            cursor.close();

        }
        return list;
    }

    /**
     * Returns true when the path already exists or mkdirs creates it along with any missing parent
     * folders, and false otherwise.
     */
    private boolean ensureDirectory(String directory) {
        File targetDir;
        try {
            targetDir = new File(directory);
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }
        if (targetDir.exists()) {
            return true;
        }
        return targetDir.mkdirs();
    }

    /**
     * Holds one SQLite file, "database.db", with one single-column table of ROM paths for each
     * console.
     */
    private class RomDatabaseHelper extends SQLiteOpenHelper {
        private final static String DATABASE_NAME = "database.db";
        /**
         * Raising this version makes SQLiteOpenHelper call onUpgrade with the old number on the
         * next open.
         */
        private final static int DATABASE_VERSION = 4;

        RomDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Creates all eleven console tables at once; the names must match getRomTableName.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table rom_table_psx(rom_path TEXT PRIMARY KEY);");
            db.execSQL("create table rom_table_snes(rom_path TEXT PRIMARY KEY);");
            db.execSQL("create table rom_table_nes(rom_path TEXT PRIMARY KEY);");
            db.execSQL("create table rom_table_gba(rom_path TEXT PRIMARY KEY);");
            db.execSQL("create table rom_table_gbc(rom_path TEXT PRIMARY KEY);");
            db.execSQL("create table rom_table_wsc(rom_path TEXT PRIMARY KEY);");
            db.execSQL("create table rom_table_pce(rom_path TEXT PRIMARY KEY);");
            db.execSQL("create table rom_table_md(rom_path TEXT PRIMARY KEY);");
            db.execSQL("create table rom_table_n64(rom_path TEXT PRIMARY KEY);");
            db.execSQL("create table rom_table_nds(rom_path TEXT PRIMARY KEY);");
            db.execSQL("create table rom_table_psp(rom_path TEXT PRIMARY KEY);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A downgrade or an equal version does nothing here.
            if (oldVersion >= newVersion) {
                return;
            }
            // Each known old version adds one table in a single step: 1 adds n64, 2 adds nds and 3
            // adds psp.
            if (oldVersion == 1) {
                db.execSQL("create table rom_table_n64(rom_path TEXT PRIMARY KEY);");
            } else if (oldVersion == 2) {
                db.execSQL("create table rom_table_nds(rom_path TEXT PRIMARY KEY);");
            } else if (oldVersion == 3) {
                db.execSQL("create table rom_table_psp(rom_path TEXT PRIMARY KEY);");
            } else {
                // Any other older version drops every table and rebuilds them through onCreate,
                // losing all stored ROM paths.
                db.execSQL("drop table if exists rom_table_psx");
                db.execSQL("drop table if exists rom_table_snes");
                db.execSQL("drop table if exists rom_table_nes");
                db.execSQL("drop table if exists rom_table_gba");
                db.execSQL("drop table if exists rom_table_gbc");
                db.execSQL("drop table if exists rom_table_wsc");
                db.execSQL("drop table if exists rom_table_pce");
                db.execSQL("drop table if exists rom_table_md");
                db.execSQL("drop table if exists rom_table_n64");
                db.execSQL("drop table if exists rom_table_nds");
                db.execSQL("drop table if exists rom_table_psp");
                onCreate(db);
            }
        }
    }

    /**
     * Finds files under a folder by a simple wildcard name and collects them in one sorted set
     * that grows across calls until clear is called.
     */
    private class FileSearcher {
        /**
         * A TreeSet sorts results by path and drops duplicates, so a file found twice is listed
         * once.
         */
        private TreeSet<File> found = new TreeSet<File>();

        /**
         * Turns a wildcard into a regex, then searches only files, recursively, with no date
         * filter. "Zelda_*.state1" becomes "Zelda_.*\.state1".
         */
        public File[] search(String startdir, String fnamere) {
            if (fnamere != null) {
                // Backslashes are stripped first so that the escapes added below are not removed
                // again.
                fnamere = fnamere.replace("\\", "");
                fnamere = fnamere.replace(".", "\\.");
                fnamere = fnamere.replace("[", "\\[");
                fnamere = fnamere.replace("]", "\\]");
                fnamere = fnamere.replace("(", "\\(");
                fnamere = fnamere.replace(")", "\\)");
                fnamere = fnamere.replace("+", "\\+");
                fnamere = fnamere.replace("{", "\\{");
                fnamere = fnamere.replace("}", "\\}");
                fnamere = fnamere.replace("$", "\\$");
                // This runs after "." has been escaped, so the dot in the new ".*" stays a real
                // wildcard.
                fnamere = fnamere.replace("*", ".*");
            }
            return search(startdir, fnamere, 2, true, 0);
        }

        /**
         * Returns null only when this folder isn't a directory or can't be listed; otherwise it
         * returns everything collected so far, including results of earlier calls.
         */
        public File[] search(String startdir, String fnamere, int mode, boolean recursive, int reference) {
            File dir = new File(startdir);
            if (!dir.isDirectory()) {
                return null;
            }
            File files[] = dir.listFiles();
            if (files == null) {
                return null;
            }
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                addIfMatches(mode, fnamere, found, file, reference);
                if (recursive && file.isDirectory()) {
                    // Nested calls ignore their return value; their matches land in the shared
                    // set.
                    search(file.getAbsolutePath(), fnamere, mode, recursive, reference);
                }
            }
            return found.toArray(new File[found.size()]);
        }

        /**
         * Mode 2 keeps only files, mode 3 only directories, and any other mode keeps both.
         */
        private void addIfMatches(int mode, String fnamere, TreeSet<File> found, File file, int reference) {
            if (mode == 2) {
                if (!file.isFile()) {
                    return;
                }
            } else if (mode == 3) {
                if (!file.isDirectory()) {
                    return;
                }
            }

            if (fnamere != null) {
                try {
                    // String.matches needs the whole name to match. A pattern that isn't valid
                    // regex skips the file instead of throwing.
                    if (!file.getName().matches(fnamere)) {
                        return;
                    }
                } catch (PatternSyntaxException pse) {
                    return;
                }
            }
            // reference is a day offset. Modification dates are compared as yyyyMMdd strings with
            // today minus |reference| days. With 7, a file changed 10 days ago is older than the
            // cutoff day and is dropped; with -7 it is kept and newer files are dropped.
            if (reference != 0) {
                Date f_time = new Date(file.lastModified());
                String f_datetime = new SimpleDateFormat("yyyyMMdd").format(f_time);
                long now_time = (System.currentTimeMillis()) - (Math.abs(reference) * 1000L * 60 * 60 * 24);
                Date now_datetime = new Date(now_time);
                String now_string = new SimpleDateFormat("yyyyMMdd").format(now_datetime);
                if (reference > 0) {
                    if (f_datetime.compareTo(now_string) < 0) {
                        return;
                    }
                } else {
                    if (f_datetime.compareTo(now_string) > 0) {
                        return;
                    }
                }
            }
            found.add(file);
        }

        /**
         * Must be called before reusing the searcher when earlier matches shouldn't appear in the
         * next result.
         */
        public void clear() {
            found.clear();
        }

    }
}
