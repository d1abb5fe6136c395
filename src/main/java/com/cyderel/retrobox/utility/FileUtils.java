/*
 * Static helpers for the emulator front end. They apply the saved system bar preference to an
 * activity window, split and test file names by extension, scan zip and 7z archives for entries
 * that ConsoleSettings accepts as ROMs, and extract those archives into a directory while skipping
 * entries whose paths resolve outside it. They also copy files and decode small thumbnails. Each
 * archive scan builds its own ConsoleSettings from the given Context. Each 7z routine first checks
 * Un7zip.libraryLoaded, then calls setArchiveFile before it asks for the item count or any
 * per-index data.
 */
package com.cyderel.retrobox.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.cyderel.retrobox.console.ConsoleSettings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipException;

import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.mozilla.universalchardet.UniversalDetector;

/**
 * Holds only static methods and no state; most file and archive errors are caught and become
 * return values such as null, false, 0 or 1 instead of exceptions.
 */
public class FileUtils {

    /**
     * Apply system bar mode to activity
     */
    public static void applySystemBarMode(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        String listLayoutSystemBarMode = prefs.getString("list_layout_system_bar_key", "all_hide");

        // Three cases come from the preference: "all_show" hides neither bar, "status_hide" hides
        // only the status bar, and any other value, including the default "all_hide", hides both.
        Boolean statusBarHidden = !listLayoutSystemBarMode.equals("all_show");
        Boolean navigationBarHidden = !listLayoutSystemBarMode.equals("all_show") &&
                !listLayoutSystemBarMode.equals("status_hide");

        Window w = activity.getWindow();
        View decorView = w.getDecorView();

        int uiOptions = 0;

        if (statusBarHidden) {

            // View.SYSTEM_UI_FLAG_FULLSCREEN exists only from Jelly Bean on, so older releases
            // fall back to the window flag and leave uiOptions at 0 for the status bar.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                uiOptions =  (View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        );
            }

            // Greater than JELLY_BEAN_MR2 means KitKat or later, where the translucent window
            // flags first exist.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }

        if (navigationBarHidden) {
            // Uses OR so that the status bar flags set above are kept when both bars are hidden.
            uiOptions |= (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            );

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
        }

        // IMMERSIVE_STICKY also starts at KitKat; it keeps hidden bars hidden after the user
        // swipes them into view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (statusBarHidden || navigationBarHidden) {
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            } else {
                uiOptions &= ~(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }

        // setSystemUiVisibility replaces the whole flag set, so when both bars are shown the 0
        // passed here drops any flags set earlier on the decor view.
        decorView.setSystemUiVisibility(uiOptions);

    }

    public static Boolean isAllBarsShown(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the same key and default as applySystemBarMode, so this is true only in the case
        // where that method hides neither bar.
        return pref.getString("list_layout_system_bar_key", "all_hide").equals("all_show");
    }

    /**
     * Get status bar height in pixel
     */
    public static int getStatusBarHeight(Activity activity) {
        Rect rectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        // The top of the window's visible display frame is whatever currently covers the screen's
        // top edge, so the value follows the bar's present state rather than a fixed dimension.
        return rectangle.top;
    }

    /**
     * Get current time in format "yyyy/MM/dd H:m:s"
     */
    public static String getCurrentTimestamp() {
        Calendar c = Calendar.getInstance();
        // Hour, minute and second are not zero-padded, so five minutes and three seconds past nine
        // comes out as "9:5:3".
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd H:m:s");
        return df.format(c.getTime());
    }

    /**
     * Remove the file extension from a filename, that may include a path.
     */
    public static String removeExtension(String filename) {

        // A null argument returns the four-letter string "null", not a null reference.
        if (filename == null) {
            return "null";
        }

        int index = filename.lastIndexOf('.');

        // Only the last dot counts: "game.tar.gz" gives "game.tar". A leading dot as in ".hidden"
        // is not treated as an extension, so that name comes back whole.
        if (index == (-1)) {
            return filename;
        } else if (index == 0) {
            return filename;
        } else {
            return filename.substring(0, index);
        }
    }

    /**
     * Return the file extension from a filename, without the ".".
     * The whole name is returned if it has no extension.
     */
    public static String getExtension(String f) {
        // Examples: "rom.SFC" gives "SFC", "name." gives "", and "README" or ".cfg" give the whole
        // input back. A null argument throws when lastIndexOf is called.
        String ext = "";
        int i = f.lastIndexOf('.');

        if (i == (-1)) {
            return f;
        } else if (i == 0) {
            return f;
        } else {
            ext = f.substring(i + 1, f.length());
        }
        return ext;
    }

    /**
     * Works on the absolute path, so relative input is first resolved against the working
     * directory. "/sdcard/roms/a.zip" gives "/sdcard/roms", and "/a" gives "" because its only
     * slash is at index 0.
     */
    public static String getParentPath(String path) {
        File file = new File(path);
        int index = file.getAbsolutePath().lastIndexOf("/");
        if (index > 0 && (index <= file.getAbsolutePath().length()-1)) {
            return file.getAbsolutePath().substring(0, index);
        } else {
            return "";
        }
    }

    public static String getFileName(String path) {
        File file = new File(path);
        return file.getName();
    }

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory. Delete results are ignored, so a partial failure leaves files behind without any
     * signal.
     */
    public static void deleteRecursively(File rootFile) {
        if (rootFile == null || !rootFile.exists()) {
            return;
        }

        if (rootFile.isFile()) {
            rootFile.delete();
            return;
        }

        if (rootFile.isDirectory()) {
            // listFiles returns null on an I/O error; that case skips straight to deleting the
            // directory itself.
            File[] childFile = rootFile.listFiles();
            if(childFile != null && childFile.length > 0) {
                for (int i = 0; i < childFile.length; i++) {
                    deleteRecursively(childFile[i]);
                }
            }
            rootFile.delete();
        }
    }

    public static boolean isZip(String path) {
        String ext = getExtension(path);
        // Decided by extension alone and case-insensitively; the file's contents are never opened.
        return ext.equalsIgnoreCase("zip");
    }

    public static boolean is7z(String path) {
        String ext = getExtension(path);
        return ext.equalsIgnoreCase("7z");
    }

    public static boolean isZipFile(String path) { return isZip(path); }

    /**
     * Counts .rar names as well as .7z names in this group.
     */
    public static boolean isSevenZipFile(String path) { return is7z(path) || isRar(path); }

    public static boolean isEcm(String path) {
        String ext = getExtension(path);
        return ext.equalsIgnoreCase("ecm");
    }

    public static boolean isRar(String path) {
        String ext = getExtension(path);
        return ext.equalsIgnoreCase("rar");
    }

    /**
     * Reads the file as a 7z archive. On any read error it reports false.
     */
    public static boolean hasRomInSevenZip(Context context, File file) {
        // The scan stops at the first regular entry that either isRomFileSupported accepts or that
        // is an .ecm file while the current console is "PSX".
        ConsoleSettings cs = new ConsoleSettings(context);
        boolean hasRom = false;

        try {
            SevenZFile zipFile = new SevenZFile(file);
            SevenZArchiveEntry entry = zipFile.getNextEntry();
            while (entry != null) {
                if (!entry.isDirectory()) {
                    String name = entry.getName();
                    // Only the bare entry name is passed here, while the zip scans below prefix
                    // the archive's parent directory.
                    if (cs.isRomFileSupported(name, false) ||
                            (isEcm(name) && cs.isCurrentConsole("PSX"))) {
                        hasRom = true;
                        break;
                    }
                }
                entry = zipFile.getNextEntry();
            }
            zipFile.close();
        } catch (PasswordRequiredException e) {
            // password protected archive
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            // Out-of-memory and read errors only log the error, so the method returns false, or
            // true if a match was already found.
            System.gc();
            e.printStackTrace();
        } catch (IOException | NullPointerException | ArrayIndexOutOfBoundsException  e) {
            System.gc();
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return hasRom;
    }

    /**
     * Returns the matching entry's name as stored in the archive (relative, possibly with inner
     * folders). Returns null if the file can't be opened, nothing matches, or reading fails.
     */
    public static String findRomNameInZip(Context context, File file) {
        String inputPath = file.getPath();
        ConsoleSettings cs = new ConsoleSettings(context);

        FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(inputPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        try {
            // ISO-8859-1 maps every byte to one character, so no entry name is rejected for
            // invalid bytes. The true flag lets Unicode extra fields in the archive supply the
            // name instead.
            ZipArchiveInputStream zi = new ZipArchiveInputStream(fileInputStream, "ISO-8859-1", true);
            ZipArchiveEntry entry = zi.getNextZipEntry();
            String romName = null;
            while (entry != null) {
                if (!entry.isDirectory()) {
                    String name = entry.getName();

                    // The archive's parent directory is prefixed so isRomFileSupported sees a full
                    // path; only the first match is returned.
                    if (cs.isRomFileSupported(file.getParent() + "/" + name, false)) {
                        romName = name;
                        break;
                    }
                }
                entry = zi.getNextZipEntry();
            }
            zi.close();
            return romName;
        } catch (ZipException e) {
            e.printStackTrace();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Uses the native Un7zip reader instead of SevenZFile, and returns false when the native
     * library isn't loaded.
     */
    public static boolean has7zRom(Context context, File file) {
        String inputPath = file.getPath();
        ConsoleSettings cs = new ConsoleSettings(context);
        int itemNumber;

        if (!Un7zip.libraryLoaded) return false;
        Un7zip.setArchiveFile(inputPath);
        itemNumber = Un7zip.getNumItems();

        for (int i = 0; i < itemNumber; i++) {
            String extension = Un7zip.getItemExtension(i);
            if (extension == null) continue;

            // Only the item's extension is known here, so it is put after a fixed base name to
            // give isRomFileSupported a file name carrying that extension.
            if (cs.isRomFileSupported("dummy." + extension, false)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike findRomNameInZip, the scan does not stop early. Every accepted entry is counted, and
     * three matches or two give true while one gives false.
     */
    public static boolean hasMultipleRomsInZip(Context context, File file) {
        String inputPath = file.getPath();
        ConsoleSettings cs = new ConsoleSettings(context);

        FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(inputPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        int romCount = 0;
        try {
            ZipArchiveInputStream zi = new ZipArchiveInputStream(fileInputStream, "ISO-8859-1", true);
            ZipArchiveEntry entry = zi.getNextZipEntry();
            while (entry != null) {
                if (!entry.isDirectory()) {
                    String name = entry.getName();

                    if (cs.isRomFileSupported(file.getParent() + "/" + name, false)) {
                        romCount++;
                    }
                }
                entry = zi.getNextZipEntry();
            }
            // If reading fails partway, the count reached so far still decides the result.
            zi.close();
        } catch (ZipException e) {
            e.printStackTrace();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        return romCount > 1;
    }

    public static boolean isOversized(File file) {
        long fileSizeInBytes = file.length();

        // The limit is 8 × 1024 × 1024 = 8,388,608 bytes; a file of exactly that size is not
        // oversized.
        if (file.exists() && (fileSizeInBytes > 8L * 1024L * 1024L)) {
            return true;
        } else {
            return false;
        }
    }

    public static int unzip(String inputPath, String outputPath) { return extractZip(inputPath, outputPath, null); }

    /**
     * Returns 0 on success and 1 on failure. Any existing output directory is deleted first, so
     * earlier contents are lost even when extraction then fails.
     */
    public static int extractZip(String inputPath, String outputPath, ArrayList <String> emulationTargetPathList) {
        File rootDir = new File(outputPath);
        if (rootDir.exists()) {
            deleteRecursively(rootDir);
        }
        rootDir.mkdirs();

        FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(inputPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return 1;
        }

        // A single stream serves all entries. zi.read stops at the end of the current entry, so
        // the buffer never mixes bytes from two entries and the inner copy loop ends at each
        // entry's end.
        ZipArchiveInputStream zi = new ZipArchiveInputStream(fileInputStream, "ISO-8859-1", true);
        BufferedInputStream bufferedInputStream = new BufferedInputStream(zi);
        try {
            ZipArchiveEntry entry = zi.getNextZipEntry();
            FileOutputStream fileOutputStream;
            BufferedOutputStream bufferedOutputStream;

            while (entry != null) {
                if (!entry.isDirectory()) {

                    String destinationPath = outputPath + "/" + entry.getName();
                    // Getting the ISO-8859-1 bytes back restores the raw name bytes exactly, and
                    // they are then re-decoded with the detected encoding. The detector sees the
                    // whole path, including outputPath.
                    destinationPath = decodeWithDetectedCharset(destinationPath, Charset.forName("ISO-8859-1"));
                    // Entries whose canonical path falls outside rootDir, such as "../x", are
                    // skipped. The next entry is fetched before continue, because the loop only
                    // advances at its end.
                    if (!isInsideDirectory(rootDir, destinationPath)) {
                        entry = zi.getNextZipEntry();
                        continue;
                    }
                    // Archives may list files without separate directory entries, so parent
                    // folders are created on demand.
                    new File(destinationPath).getParentFile().mkdirs();
                    fileOutputStream = new FileOutputStream(destinationPath);
                    bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                    int temp = 0;
                    while ((temp = bufferedInputStream.read()) != -1) {
                        bufferedOutputStream.write(temp);
                    }

                    IOUtils.closeQuietly(bufferedOutputStream);

                    if (emulationTargetPathList != null) {
                        // The list receives the decoded full path of each file written, in archive
                        // order.
                        emulationTargetPathList.add(destinationPath);
                    }

                } else {
                    File dir = new File(decodeWithDetectedCharset(outputPath + "/" + entry.getName(), Charset.forName("ISO-8859-1")));
                    // Directory entries get the same containment check as files.
                    if (isInsideDirectory(rootDir, dir.getPath())) {
                        dir.mkdirs();
                    }
                }

                entry = zi.getNextZipEntry();
            }
            zi.close();
        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        }

        IOUtils.closeQuietly(bufferedInputStream);
        return 0;
    }

    /**
     * Returns true if the given path resolves to a location inside baseDir.
     */
    private static boolean isInsideDirectory(File baseDir, String path) {
        try {
            // Canonical paths resolve "..", "." and symbolic links before the comparison.
            String base = baseDir.getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The trailing separator stops a sibling sharing the prefix from matching: with base
            // "/out", "/outside/x" is rejected while "/out/x" passes.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            // If a path can't be resolved, it is treated as outside, so the caller skips that
            // entry.
            return false;
        }
    }

    /**
     * Re-decodes the bytes of the input (taken in the given charset) with an
     * automatically detected encoding. Returns the input unchanged if no
     * encoding could be detected.
     */
    private static String decodeWithDetectedCharset(String input, Charset charset) {
        byte[] byteArray;
        String encodingName;

        // Encoding with the same charset that produced the string gives back the original bytes,
        // which the detector then examines.
        byteArray = input.getBytes(charset);
        UniversalDetector detector = new UniversalDetector(null);
        detector.handleData(byteArray, 0, byteArray.length);
        detector.dataEnd();
        encodingName = detector.getDetectedCharset();
        // The detector reports null when it can't decide, which happens easily on short or plain
        // ASCII input; the input is then kept as is.
        if (encodingName == null) return input;

        detector.reset();

        charset = Charset.forName(encodingName);
        input = new String(byteArray, charset);

        return input;
    }

    /**
     * Returns 0 on success and 1 on an I/O error. The destination is created or truncated. Both
     * channels are closed in finally, whether the copy worked or not.
     */
    public static int copyFile(String inputPath, String outputPath) {

        FileChannel is = null;
        FileChannel os = null;

        File sourceFile = new File(inputPath);
        File destinationFile = new File(outputPath);

        try {
            is = new FileInputStream(sourceFile).getChannel();
            os = new FileOutputStream(destinationFile).getChannel();
            is.transferTo(0, is.size(), os);
        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    public static Bitmap decodeSampledBitmap(String path) {
        Bitmap scaledBitmap = null;
        try {
            // The stream is read twice, once for bounds and once for pixels, because the first
            // decode consumes it.
            FileInputStream fis = new FileInputStream(path);

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fis, null, options);
            fis.close();

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, 224, 144);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // RGB_565 takes 2 bytes per pixel instead of the 4 of ARGB_8888 and drops alpha. A
            // file that can't be decoded, or an I/O error, leaves the result null.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            fis = new FileInputStream(path);
            scaledBitmap = BitmapFactory.decodeStream(fis, null, options);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return scaledBitmap;
    }

    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 1920 × 1080 source halves to 960 × 540. With size 1 both halves fit, so the
        // size becomes 2; 480 × 270 still fits, so it becomes 4. Then 135 < 144 stops the loop,
        // giving 4 and a decode near 480 × 270.
        if (height > reqHeight || width > reqWidth) {
            // Half of the raw height and width
            final int heightRatio = height / 2;
            final int widthRatio = width / 2;

            // Double inSampleSize while both halved dimensions stay at least the requested size
            while ((heightRatio / inSampleSize) >= reqHeight && (widthRatio / inSampleSize) >= reqWidth) {
                // Doubling keeps the value a power of two, which is the scale BitmapFactory
                // applies.
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static String normalizeUtf8(String s) {
        String temp = "";
        // Re-encode the string through UTF-8
        try {
            // Malformed UTF-16, such as a lone surrogate, is replaced during encoding, so the
            // result decodes cleanly. The empty string is returned only if the charset lookup
            // fails, and a null argument throws.
            temp = new String(s.getBytes("UTF8"), "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return temp;
    }

    public static String[] getRemovableStoragePaths(Context context) {
        List<String> extPathList = new ArrayList<>();

        StorageManager sm;
        Class<?>[] paramClasses = {};
        Method volumeList;
        Method getPath;
        Method isRemovable;
        Object[] params = {};

        try {
            sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            // getVolumeList is not part of the public StorageManager API, so it is reached through
            // reflection on the runtime class.
            volumeList = sm.getClass().getDeclaredMethod("getVolumeList", paramClasses);
            Object[] volumes = (Object[]) volumeList.invoke(sm, params);

            for (Object o : volumes) {
                // getDeclaredMethod sees only methods declared on the exact runtime class of each
                // volume object, not inherited ones.
                getPath = o.getClass().getDeclaredMethod("getPath", paramClasses);
                isRemovable = o.getClass().getDeclaredMethod("isRemovable", paramClasses);
                String path = (String) getPath.invoke(o);
                boolean removeable = (Boolean) isRemovable.invoke(o);
                // Removable volumes are kept in the order the system lists them.
                if (removeable) {
                    extPathList.add(path);
                }
            }
        } catch (ClassCastException e) {
            // Any caught reflection failure ends the loop, and the paths collected before it are
            // still returned; with none, the array is empty.
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return extPathList.toArray(new String[extPathList.size()]);
    }

    /**
     * Returns the version code, or 0 if it can't be determined.
     */
    public static int getVersionCode(Context context) {
        // Falls back to 0 when the package lookup fails or throws a runtime exception.
        int versionCode;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            e.printStackTrace();
            versionCode = 0;
        }

        return versionCode;
    }

    /**
     * Returns the version name, or an empty string if it can't be determined.
     */
    public static String getVersionName(Context context) {
        // Falls back to the empty string when the package lookup fails or throws a runtime
        // exception.
        String versionName;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            e.printStackTrace();
            versionName = "";
        }

        return versionName;
    }

    /**
     * Returns 0 on success and 1 on error. Unlike extractZip, this does not clear the output
     * directory first, and it fills no path list.
     */
    public static int extractSevenZip(String inputPath, String outputPath, ArrayList <String> emulationTargetPathList) {
        String fileName;
        int itemNumber;

        // Native 7z support is unavailable, return an error.
        if (!Un7zip.libraryLoaded) return 1;
        Un7zip.setArchiveFile(inputPath);
        itemNumber = Un7zip.getNumItems();

        Log.d("Utility", "un7zip items num = " + itemNumber);

        for (int i = 0; i < itemNumber; i++) {
            fileName = Un7zip.getItemName(i);
            // A nameless item aborts the whole extraction, and the items already written stay on
            // disk.
            if (fileName == null) {
                Log.d("Utility", "filename is null");
                return 1;
            }
            Log.d("Utility", "[" + i + "] = " + outputPath + "/" + fileName);
            // Items whose path would resolve outside outputPath are skipped without error.
            if (!isInsideDirectory(new File(outputPath), outputPath + "/" + fileName)) continue;
            // The first item that fails to extract stops the loop and returns 1.
            if (!Un7zip.extractItem(i, outputPath + "/" + fileName)) return 1;
        }

        return 0;
    }

    public static int decodeEcm(String inputPath, String outputPath) {
        // Passes on UnEcm.dec's status code unchanged.
        return UnEcm.dec(inputPath, outputPath);
    }

}
