/*
 * Extracts the archive named in the intent's FILE extra into a chosen folder and then passes the
 * ROM files it produced to AdState.addRomFile. The Select button hands the source and destDir to a
 * FileCopyTask, whose onSuccess or onFailure callback ends the run. The static inProgress flag
 * spans the run: startExtraction sets it, those callbacks clear it, and it survives recreation
 * through the saved state. While it is true, new runs, folder changes and finish are all refused.
 * A status notification, the title, a progress bar and a result dialog report each stage, and
 * finish returns NEW_FILE_ADDED to the caller.
 */
package com.cyderel.retrobox;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.epsxe.ePSXe_mk3.R;
import com.cyderel.retrobox.ads.AdStates;
import com.cyderel.retrobox.ads.NativeAdManager;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.files.FileBrowserDialog;
import com.cyderel.retrobox.files.FileCopyTask;
import com.cyderel.retrobox.utility.FileUtils;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import me.drakeet.support.toast.ToastCompat;

/**
 * The screen for extracting a selected archive file.
 */
public class FileDecActivity extends AppCompatActivity implements
        View.OnClickListener, FileCopyTask.Callback {

    private final String tag = FileDecActivity.class.getSimpleName();
    /**
     * Bundle keys for the two values kept across recreation by onSaveInstanceState and
     * onRestoreInstanceState.
     */
    private final String inProgressKey = "IN_PROGRESS";
    private final String destDirKey = "EXTRACT_DEST_DIR";

    /**
     * Archive path from the FILE extra; it is the task input, and its file name appears in every
     * notification text.
     */
    private String sourcePath;
    /**
     * Target folder: set by defaultDestDir, then replaced by a writable folder picked in
     * chooseDestFolder or by the saved state.
     */
    private String destDir;
    private FileCopyTask extractTask;

    /**
     * Static, so the value is shared by every instance of this activity; true from startExtraction
     * until onSuccess or onFailure runs.
     */
    private static volatile boolean inProgress;

    private AdState libraryManager;
    private NativeAdManager adLoader;
    /**
     * Guards onWindowFocusChanged so ads are loaded on the first focus gain only, until
     * onConfigurationChanged clears it.
     */
    private boolean adsLoaded;

    /**
     * Sent back in finish; reset in onCreate and set once any extracted file has been passed to
     * addRomFile.
     */
    private static volatile boolean newFileAdded;
    private AlertDialog resultDialog;
    /**
     * Rebuilt on each success; scanRomFiles appends to it, so it must exist before that call, and
     * showResultDialog lists its names.
     */
    private static volatile ArrayList<File> extractedFiles;
    private ConsoleSettings romChecker;

    private NotificationManager notificationManager;
    /**
     * Static views reached by the progress and title helpers; titleView is nulled in onDestroy and
     * checked before each use.
     */
    private static volatile SmoothProgressBar progressBar;
    private static volatile TextView titleView;

    private Dialog folderDialog;
    private AlertDialog readmeDialog;
    /**
     * Created on the main thread in onCreate and used to post the destination text update from the
     * folder browser's callback.
     */
    private Handler uiHandler;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_dec);

        setupToolbar();

        // The FILE extra is read first because defaultDestDir derives the default folder from it.
        sourcePath = getIntent().getStringExtra("FILE");
        newFileAdded = false;
        destDir = defaultDestDir(sourcePath);

        ((EditText) findViewById(R.id.et_src_file_path))
                .setText(sourcePath);
        ((EditText) findViewById(R.id.et_dst_file_path))
                .setText(destDir);
        libraryManager = new AdState(this);
        romChecker = new ConsoleSettings(this);

        progressBar = (SmoothProgressBar) findViewById(R.id.progress_bar);
        // This task is never run; startExtraction replaces it with a new one before executing.
        extractTask = new FileCopyTask(this);
        // onCreate resets the static flags; on recreation, onRestoreInstanceState runs after
        // onCreate and puts the saved inProgress and destDir back.
        inProgress = false;
        titleView  = (TextView) findViewById(R.id.tv_title);
        uiHandler = new Handler();
        adsLoaded = false;
        bindClickListeners();
        // Fills the storage usage line at start; onSuccess refreshes it after files were written.
        updateMemoryUsage();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState == null) {
            return;
        }
        outState.putBoolean(inProgressKey, inProgress);
        outState.putString(destDirKey, destDir);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }
        if (savedInstanceState.containsKey(inProgressKey)) {
            inProgress = savedInstanceState.getBoolean(inProgressKey);
        }
        if (savedInstanceState.containsKey(destDirKey)) {
            destDir = savedInstanceState.getString(destDirKey);
        }
        // A restored run shows the progress bar and busy title again so the screen matches the
        // flag.
        if (inProgress) {
            showProgress();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
      */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish() {
        // While a run is active every way out through finish is refused with a toast, including
        // the toolbar Up button.
        if (inProgress) {
            String message = getString(R.string.string_unzip_waiting_message);
            ToastCompat.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        // The caller gets RESULT_OK whether or not anything was added; NEW_FILE_ADDED tells the
        // two cases apart.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("NEW_FILE_ADDED", newFileAdded);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // The three ids match the views given this listener in bindClickListeners.
        switch (v.getId()) {
        case R.id.button_user_select:
            startExtraction(sourcePath);
            break;
        case R.id.button_user_readme:
            showReadme();
            break;
        case R.id.ib_choose_dst_file_path:
            chooseDestFolder();
            break;
        default:
            break;
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Clearing the flag also makes the next focus gain call loadAds again.
        adsLoaded = false;
        loadAds();
    } // onConfigurationChanged

    /* (non-Javadoc)
     * @see android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Ads load on the first focus gain; later gains do nothing until the flag is cleared.
        if (hasFocus && !adsLoaded) {
            loadAds();
            adsLoaded = true;
        }
    } // onWindowFocusChanged

    /* (non-Javadoc)
     * @see android.app.Activity#onUserLeaveHint()
     */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        // adLoader stays null until loadAds reaches its last step, so these calls are skipped when
        // no ads were requested.
        if (adLoader != null) {
            adLoader.onAdsRequested();
        }
        super.onPause();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adLoader != null) {
            adLoader.onAdsDismissed();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Notifications are cancelled and every dialog still showing is dismissed before the
        // window goes away; titleView is static, so it is nulled to drop the destroyed view.
        cancelNotification();
        hideProgress();
        if (resultDialog != null && resultDialog.isShowing()) {
            resultDialog.dismiss();
        }
        if (readmeDialog != null && readmeDialog.isShowing()) {
            readmeDialog.dismiss();
        }
        if (folderDialog != null && folderDialog.isShowing()) {
            folderDialog.dismiss();
        }
        if (adLoader != null) {
            adLoader.destroy();
        }
        titleView = null;
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see com.cyderel.retrobox.files.FileCopyTask.Callback#onSuccess(java.lang.String, boolean, java.lang.String)
     */
    @Override
    public void onSuccess(
            @SuppressWarnings("unused") String copiedSource,
            boolean sourceIsZip,
            String extractedDest) {

        // A fresh list per run keeps names from an earlier extraction out of this result.
        extractedFiles = new ArrayList<>();

        // A single output file is checked directly; an output folder (every archive and ECM image
        // is extracted into one) has its top-level entries scanned.
        if (new File(extractedDest).isFile()) {
            // Only a supported single file is added; an unsupported one leaves the list empty, and
            // the dialog reports that no ROM was found.
            if (romChecker.isRomFileSupported(extractedDest, false)) {
                File file = new File(extractedDest);
                extractedFiles.add(file);
                libraryManager.addRomFile(file);
                newFileAdded = true;
            }
        } else {
            scanRomFiles(new File(extractedDest));
            for (File file : extractedFiles) {
                libraryManager.addRomFile(file);
                // newFileAdded is set only when the scan found at least one entry.
                newFileAdded = true;
            }
        }

        updateMemoryUsage();
        // The success notification replaces the running one, since showNotification cancels first
        // and reuses id 1.
        showNotification(
                getString(R.string.string_unzip_result_ok_message)
                + new File(sourcePath).getName());
        hideProgress();
        showResultDialog();
        setTitleText(R.string.string_unzip_result_ok_message);
        // inProgress is cleared last, so finish and new runs stay blocked until the dialog and
        // title are in place.
        inProgress = false;
    }

    private void showResultDialog() {

        String newline = System.getProperty("line.separator");
        String fileNames = "";

        // For found files a.bin and b.cue, fileNames becomes "a.bin", newline, "b.cue", newline;
        // an empty or null list gives the no-ROM message instead.
        if (extractedFiles != null) {
            for (File file : extractedFiles) {
                fileNames += file.getName() + newline;
            }
        }

        String message;

        if (fileNames.equals("")) {
            message = getString(R.string.string_unzip_result_no_rom_message);
        } else {
            message = getString(R.string.string_unzip_result_ok_message)
                    + newline
                    + newline
                    + getString(R.string.string_unzip_result_found_rom_message)
                    + newline
                    + fileNames;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.string_unzip_result_title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.string_ok, null);
        resultDialog = builder.create();
        // The dialog is skipped while finishing, and a BadTokenException from a window that is
        // already gone is logged rather than thrown.
        if (!isFinishing()) {
            try {
                resultDialog.show();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
        }
    }

    /* (non-Javadoc)
     * @see com.cyderel.retrobox.files.FileCopyTask.Callback#onFailure()
     */
    @Override
    public void onFailure() {
        // Reports like onSuccess, but with a toast instead of the dialog and without touching the
        // library; inProgress is cleared last here too.
        showNotification(
                getString(R.string.string_unzip_error_message)
                + new File(sourcePath).getName());
        hideProgress();
        String message = getString(R.string.string_unzip_error_message);
        ToastCompat.makeText(this, message, Toast.LENGTH_LONG).show();
        setTitleText(R.string.string_unzip_error_message);
        inProgress = false;
    }

    private void loadAds() {

        // No ads are loaded for the NOT_NEED or WARNING levels, or when the layout has no ad area.
        AdStates.AdLevel adLevel = libraryManager.getAdLevel();
        if (adLevel == AdStates.AdLevel.NOT_NEED) {
            return;
        }

        LinearLayout adsLayout = (LinearLayout) findViewById(R.id.linearLayout_ads_area);
        if (adsLayout == null) {
            return;
        }

        if (adLevel == AdStates.AdLevel.WARNING) {
            return;
        }

        // Each call that gets this far creates a new NativeAdManager in place of any earlier one,
        // so the lifecycle calls act on the latest.
        adLoader = new NativeAdManager(this, adsLayout, 2,
                getString(R.string.admob_native_advance_id));
        adLoader.loadNativeAds();
    }

    /**
     * Setup the toolbar
     */
    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.string_unzip_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Bind the click listeners
     */
    private void bindClickListeners() {
        Button button;

        // The two buttons are null-checked; the folder ImageButton is cast and bound without a
        // check.
        button = (Button) findViewById(R.id.button_user_select);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (Button) findViewById(R.id.button_user_readme);
        if (button != null) {
            button.setOnClickListener(this);
        }

        ((ImageButton) findViewById(R.id.ib_choose_dst_file_path))
                .setOnClickListener(this);
    } // bindClickListeners

    private void showReadme() {

        // Returning while the dialog is shown keeps repeated taps from stacking copies.
        if (readmeDialog != null && readmeDialog.isShowing()) {
            return;   // still showing
        }

        String newline = System.getProperty("line.separator");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.string_unzip_readme));
        // The text is three strings joined by blank lines.
        builder.setMessage(
                getString(R.string.string_unzip_user_message2)
                + newline
                + newline
                + getString(R.string.string_unzip_user_message3)
                + newline
                + newline
                + getString(R.string.string_unzip_user_message4));
        builder.setPositiveButton(getString(R.string.string_ok), null);
        readmeDialog = builder.create();
        if (!isFinishing()) {
            readmeDialog.show();
        }
    }

    private void startExtraction(String source) {
        // A second tap during a run only shows the waiting toast.
        if (inProgress) {
            String message = getString(R.string.string_unzip_waiting_message);
            ToastCompat.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        showNotification(
                getString(R.string.string_unzip_message_for_notification)
                + new File(sourcePath).getName());
        // The flag is set before the task starts, so every later tap, folder pick or finish hits
        // its guard.
        inProgress = true;
        // A new task per run; it reports back through onSuccess or onFailure.
        extractTask = new FileCopyTask(this);
        extractTask.execute(source, destDir);
        showProgress();
        // Ads are requested at the start of a run as well as on focus gain.
        loadAds();
    }

    /**
     * Show the progress bar & update the title
     */
    private void showProgress() {
        setTitleText(R.string.string_unzip_message);
        if (progressBar != null) {
            progressBar.progressiveStart();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide the progress bar
     */
    private void hideProgress() {
        if (progressBar != null) {
            progressBar.progressiveStop();
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Set the title
     * @param stringId the string id of the title
     */
    private void setTitleText(int stringId) {
        if (titleView == null) {
            return;
        }
        titleView.setText(stringId);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The channel id must match the one given to the builder in showNotification;
            // notificationManager has to be set before this runs, which showNotification does. Low
            // importance and no vibration keep these status messages quiet.
            NotificationChannel channel = new NotificationChannel(
                    "notification_channel_file_extracting",
                    "FileExtracting", importance);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Show a notification about the extraction.
     * @param message the message to be shown
     */
    private void showNotification(String message) {

        NotificationCompat.Builder mBuilder;
        Intent intent;
        PendingIntent pendingIntent;

        // Any earlier notification is cancelled first and the message is posted under id 1, so
        // only the latest stage stays visible.
        cancelNotification();
        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        createNotificationChannel();

        // Tapping the notification opens TopActivity as a launcher entry, carrying the archive
        // path in FILE.
        intent = new Intent(getApplicationContext(), TopActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("FILE", sourcePath);

        pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                Intent.FLAG_ACTIVITY_NEW_TASK);

        mBuilder = new NotificationCompat.Builder(
                this,
                "notification_channel_file_extracting");

        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setTicker(message);
        // From Lollipop on, ic_games is the small icon and the launcher bitmap the large one;
        // older versions use the launcher icon as the small icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.ic_games);
            Bitmap largeIcon = BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.ic_launcher);
            mBuilder.setLargeIcon(largeIcon);
        } else {
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
        }
        mBuilder.setContentTitle("Matsu Player ");
        mBuilder.setContentText(message);
        mBuilder.setWhen(System.currentTimeMillis());

        try {
            // A NullPointerException while posting is logged, so a failed notification never stops
            // the extraction flow.
            notificationManager.notify(1, mBuilder.build());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    } // showNotification

    /**
     * Cancel all the shown notifications.
     */
    private void cancelNotification() {
        // notificationManager stays null until the first showNotification, so nothing is cancelled
        // before then; cancelAll removes every notification this app posted.
        if (notificationManager == null) {
            return;
        }
        try {
            notificationManager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    } // cancelNotification

    private String defaultDestDir(String source) {

        String destDir = FileUtils.getParentPath(source);
        String testDir;
        File dir;

        // Writability is probed by creating testDirGen under the path FileUtils.getParentPath
        // gives and deleting it again. For a base of /sdcard/roms the probe is
        // /sdcard/roms/testDirGen; if mkdirs returns false, which it also does when that folder
        // already exists, the default becomes ExtractFiles under external storage.
        testDir = destDir + "/" + "testDirGen";
        dir = new File(testDir);
        if (!dir.mkdirs()) {
            destDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            destDir += "/" + "ExtractFiles";
        } else {
            FileUtils.deleteRecursively(dir);   // remove the test directory
        }

        return destDir;
    } // defaultDestDir

    private String scanRomFiles(File srcFolder) {

        // Only the folder's top level is read; subfolders are not entered, and an unreadable
        // folder adds nothing.
        if (!srcFolder.isDirectory()) {
            return "";
        }

        File[] list = srcFolder.listFiles();
        if (list == null) {
            return "";
        }

        for (File file : list) {
            String path = file.getAbsolutePath();

            // Archives and ECM images count as results too, alongside supported ROM files.
            if (romChecker.isRomFileSupported(path, true)
                    || FileUtils.is7z(path)
                    || FileUtils.isZip(path)
                    || FileUtils.isRar(path)
                    || FileUtils.isEcm(path)) {
                extractedFiles.add(file);
            }
        }
        // The return value is always an empty string; results go only into extractedFiles.
        return "";
    } // scanRomFiles

    private void chooseDestFolder() {

        // The destination cannot change during a run, since the task already holds the old one.
        if (inProgress) {
            String message = getString(R.string.string_unzip_waiting_message);
            ToastCompat.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        FileBrowserDialog.OnFileSelectedListener listener =
                new FileBrowserDialog.OnFileSelectedListener() {

                    /* (non-Javadoc)
                     * @see com.cyderel.retrobox.files.FileBrowserDialog.OnFileSelectedListener#onFileSelected(java.lang.String)
                     */
                    @Override
                    public void onFileSelected(String path) {

                        // Same probe as defaultDestDir: only a folder where testDirGen could be
                        // created and removed becomes destDir; otherwise a toast reports it as not
                        // writable and destDir stays unchanged.
                        String tmpDir = path + "/" + "testDirGen";
                        File dir = new File(tmpDir);
                        boolean for_write;

                        for_write = dir.mkdirs();
                        if (for_write) {
                            FileUtils.deleteRecursively(dir);
                            destDir = path;
                            // destDir is assigned before the post, so the Runnable writes the new
                            // path into the field.
                            uiHandler.post(
                                    new Runnable() {

                                        /* (non-Javadoc)
                                         * @see java.lang.Runnable#run()
                                         */
                                        @Override
                                        public void run() {
                                            ((EditText) findViewById(R.id.et_dst_file_path))
                                                    .setText(destDir);
                                        }
                                    });
                        } else {
                            String message = getString(R.string.unzip_dst_folder_is_not_writable);
                            ToastCompat.makeText(FileDecActivity.this, message, Toast.LENGTH_LONG).show();
                        }
                    } // onFileSelected
                };

        // The browser starts at the current destDir, given with one trailing slash; "/" is passed
        // as its last argument.
        folderDialog = new FileBrowserDialog(this, listener, new File(destDir).getPath() + "/", "/");
        folderDialog.show();
    } // chooseDestFolder

    /* Display the existing memory usage
     */
    private void updateMemoryUsage() {

        TextView memoryInfo = (TextView) findViewById(R.id.tv_memory_usage);
        DecimalFormat df = new DecimalFormat("0.0");
        // Both sizes come from the external storage root as floats; freeRate is taken before any
        // scaling, so it has no unit.
        float sdCardFreeBytes = Environment.getExternalStorageDirectory().getFreeSpace();
        float sdCardTotalBytes = Environment.getExternalStorageDirectory().getTotalSpace();
        final float freeRate = sdCardFreeBytes / sdCardTotalBytes;
        float usedRateBytes;
        String totalMemoryUnit = "";

        // For example, 64e9 total bytes becomes 59.6GB.
        if (sdCardTotalBytes > 1024) {
            sdCardTotalBytes = sdCardTotalBytes / 1024;
            totalMemoryUnit = "KB";
            if (sdCardTotalBytes > 1024) {
                sdCardTotalBytes = sdCardTotalBytes / 1024;
                totalMemoryUnit = "MB";
                if (sdCardTotalBytes > 1024) {
                    sdCardTotalBytes = sdCardTotalBytes / 1024;
                    totalMemoryUnit = "GB";
                }
            }
        }

        // The used part is taken from the unscaled rate, in the total's unit. With 59.6GB total
        // and 476.8MB free, it gives 59.1GB.
        usedRateBytes = sdCardTotalBytes * (1 - freeRate);

        String memoryRateInfo;

        // The percentage is truncated: a used share of 0.9922 gives 99%, so the text reads 99%
        // (59.1GB / 59.6GB).
        memoryRateInfo =
                (int) (usedRateBytes / sdCardTotalBytes * 100) + "%";

        String text =
                memoryRateInfo
                + " ("
                + df.format(usedRateBytes) + totalMemoryUnit
                + " / "
                + df.format(sdCardTotalBytes) + totalMemoryUnit
                + ")";

        memoryInfo.setText(text);

    }

}
