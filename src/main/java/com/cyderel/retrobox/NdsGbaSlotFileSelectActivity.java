/*
 * Lets the user set the ROM path and save path for the NDS GBA slot, either through file browser
 * dialogs or through a threaded recursive scan of chosen storage roots. onCreate fills the two
 * text fields from the stored paths. Each picker writes the chosen path to AdState, then updates
 * its field through the main-thread handler. The scan runs on a worker thread that fills
 * foundFiles, then posts back a single-choice list; picking an entry stores the ROM and, when a
 * matching .sav is found, the save too. While a scan runs, the searching flag blocks every button,
 * up navigation and finish.
 */
package com.cyderel.retrobox;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.epsxe.ePSXe_mk3.R;
import com.cyderel.retrobox.ads.AdStates;
import com.cyderel.retrobox.ads.NativeAdManager;
import com.cyderel.retrobox.files.FileBrowserDialog;
import com.cyderel.retrobox.utility.FileUtils;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

/**
 * Lets the user pick a GBA ROM and its save file for the NDS GBA slot, by file browser or by a
 * background search; both paths are kept in AdState with "none" meaning unset.
 */
public class NdsGbaSlotFileSelectActivity extends AppCompatActivity
            implements View.OnClickListener {

    private final String tag = NdsGbaSlotFileSelectActivity.class.getSimpleName();
    /**
     * Volatile because the worker thread writes it and the UI thread reads it. It is true from the
     * start of the worker's run until the posted result runnable clears it.
     */
    private volatile boolean searching;
    /**
     * Keeps ads from being reloaded on every focus gain; a configuration change resets it.
     */
    private boolean adsShown;
    // handler for thread
    private Handler handler;
    private NativeAdManager adLoader;
    private SmoothProgressBar progressBar;
    private Dialog dialog;
    private AlertDialog alertDialog;
    private MaterialDialog resultDialog;
    /**
     * Replaced with a new list at each search start and appended to only by scanFile on the worker
     * thread. Positions in the result dialog index directly into this list.
     */
    private List<File> foundFiles;
    /**
     * Comma-separated filter handed to the file browser. The recursive scan uses romExtension with
     * a case-insensitive compare instead.
     */
    private String romExtensions;
    private String romExtension;
    private AdState settings;
    private EditText romNameField;
    private EditText saveNameField;
    /**
     * Index 0 stands for removable storage and index 1 for primary external storage. Both are
     * reset to true each time the directory dialog opens.
     */
    private boolean[] searchDirChecked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nds_gba_slot_file_select);

        // Created on the main thread, so runnables posted from the search thread and from the
        // picker callbacks run on the UI thread, where the EditText fields may be touched.
        handler = new Handler();

        setupToolbar();

        settings = new AdState(this);
        progressBar = (SmoothProgressBar) findViewById(R.id.progress_bar);
        searching = false;

        romExtensions = "gba,Gba,GBA,gBa,gbA";
        romExtension = "gba";

        AdState settings = new AdState(this);
        String gbaRom = settings.getGbaSlotRomPath();
        romNameField = (EditText) findViewById(R.id.tv_nds_gba_slot_filename);
        // "none" is the stored marker for an unset path; in that case the field keeps its layout
        // text.
        if (!gbaRom.equals("none"))
            romNameField.setText(gbaRom);
        String saveName = settings.getGbaSlotSavePath();
        saveNameField = (EditText) findViewById(R.id.tv_nds_gba_slot_save_filename);
        if (!saveName.equals("none"))
            saveNameField.setText(saveName);

        adsShown = false;

        bindButtons();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation is ignored during a scan; isSearching also shows the "searching"
                // toast.
                if (!isSearching()) finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.button_user_select:
                if (!isSearching())
                    openRomPicker();
                break;

            case R.id.button_user_clear:
                if (!isSearching())
                    clearSelection();
                break;

            case R.id.button_user_save_select:
                if (!isSearching())
                    openSavePicker();
                break;

            case R.id.button_auto_search:
                if (!isSearching())
                    chooseSearchDirs();
                break;

            default:
                break;
        }
    }

    @Override
    public void finish() {
        // Refuses to close while a scan runs; isSearching tells the user why.
        if (isSearching()) return;
        super.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super .onConfigurationChanged(config);
        // Resets adsShown and loads again, so the ad area is filled for the new configuration.
        adsShown = false;
        loadAds();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Ads are requested on the first focus gain rather than in onCreate. adsShown keeps later
        // focus changes from requesting again.
        if (hasFocus && !adsShown) {
            loadAds();
            adsShown = true;
        }
    }

    @Override
    public void onPause() {
        if (adLoader != null)
            adLoader.onAdsRequested();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adLoader != null)
            adLoader.onAdsDismissed();
    }

    @Override
    public void onDestroy() {
        // Stops the progress bar and dismisses each dialog this activity may still reference, so
        // none outlives its window.
        if (progressBar != null) {
            progressBar.progressiveStop();
            progressBar.setVisibility(View.GONE);
        }
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

        if (resultDialog != null && resultDialog.isShowing())
            resultDialog.dismiss();

        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        if (adLoader != null)
            adLoader.destroy();
        super.onDestroy();
    }

    private void loadAds() {
        // A loader is created only when the level is neither NOT_NEED nor WARNING and the ad area
        // exists in the layout.
        AdStates.AdLevel adLevel = settings.getAdLevel();
        if (adLevel == AdStates.AdLevel.NOT_NEED) return;
        LinearLayout adsArea = (LinearLayout) findViewById(R.id.linearLayout_ads_area);
        if (adsArea == null) return;
        if (adLevel == AdStates.AdLevel.WARNING) return;
        // Replaces any earlier adLoader without destroying it; only the latest one is paused,
        // resumed and destroyed.
        adLoader = new NativeAdManager(this, adsArea,2, getString(R.string.admob_native_advance_id));
        adLoader.loadNativeAds();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings_core_gba_slot_select_file);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void bindButtons() {
        Button btn = (Button) findViewById(R.id.button_auto_search);
        if (btn != null) btn.setOnClickListener(this);

        btn = (Button) findViewById(R.id.button_user_clear);
        if (btn != null) btn.setOnClickListener(this);

        btn = (Button) findViewById(R.id.button_user_select);
        if (btn != null) btn.setOnClickListener(this);
        btn = (Button) findViewById(R.id.button_user_save_select);
        if (btn != null) btn.setOnClickListener(this);
    }

    /**
     * The browser starts in the folder of the stored ROM, or at the external storage root when the
     * stored value is "none". For example, a stored /sdcard/gba/a.gba starts it at /sdcard/gba/.
     */
    private void openRomPicker() {
        final AdState storage = new AdState(this);
        String gbaRom = storage.getGbaSlotRomPath();
        String startDir;
        switch (gbaRom) {
            case "none":
                startDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                break;

            default:
                File rom = new File(gbaRom);
                startDir = rom.getParent() + "/";
                break;
        }
        // Kept in the dialog field so onDestroy can dismiss it; opening either picker replaces the
        // reference.
        dialog = new FileBrowserDialog(this, new FileBrowserDialog.OnFileSelectedListener() {
            @Override
            public void onFileSelected(final String filePath) {
                final String toastText = "File = " + filePath;
                // The path is stored first. The posted update then reads it back from storage, so
                // the field shows the persisted value.
                storage.setGbaSlotRomPath(filePath);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String path = storage.getGbaSlotRomPath();
                        romNameField.setText(path);
                    }
                });
                ToastCompat.makeText(NdsGbaSlotFileSelectActivity.this, toastText, Toast.LENGTH_LONG).show();
            }
        }, startDir, romExtensions);
        dialog.show();
    }

    /**
     * Works like openRomPicker but for the save path, with a fixed list of case variants of sav as
     * the browser filter.
     */
    private void openSavePicker() {
        final AdState storage = new AdState(this);
        String saveFile = storage.getGbaSlotSavePath();
        String startDir;
        switch (saveFile) {
            case "none":
                startDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                break;

            default:
                File save = new File(saveFile);
                startDir = save.getParent() + "/";
                break;
        }
        dialog = new FileBrowserDialog(this, new FileBrowserDialog.OnFileSelectedListener() {
            @Override
            public void onFileSelected(final String filePath) {
                final String toastText = "File = " + filePath;
                storage.setGbaSlotSavePath(filePath);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String path = storage.getGbaSlotSavePath();
                        saveNameField.setText(path);
                    }
                });
                ToastCompat.makeText(NdsGbaSlotFileSelectActivity.this, toastText, Toast.LENGTH_LONG).show();
            }
        }, startDir, "sav,SAV,sAV,saV,SAv,sAv");
        dialog.show();
    }

    private void chooseSearchDirs() {
        final String[] items = new String[] {
                getString(R.string.string_external_storage),
                getString(R.string.string_internal_storage)
        };
        // Both boxes start checked, matching the initial values written to searchDirChecked below.
        final boolean[] checked = new boolean[] { true, true };
        searchDirChecked = new boolean[2];
        searchDirChecked[0] = true;
        searchDirChecked[1] = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.settings_core_file_search_dir);

        builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Keeps the index inside the two-element searchDirChecked array.
                if (which > 1) return;
                searchDirChecked[which] = isChecked;
            }
        });

        builder.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which){
                // Index 0 expands to every path that FileUtils.getRemovableStoragePaths returns,
                // and index 1 adds primary external storage. With both unchecked the list is
                // empty, no search starts, and the dialog simply closes.
                ArrayList<File> searchDirs = new ArrayList<>();
                if (searchDirChecked[0]) {
                    String[] paths = FileUtils.getRemovableStoragePaths(NdsGbaSlotFileSelectActivity.this);
                    for (String path : paths) {
                        searchDirs.add(new File(path));
                    }
                }
                if (searchDirChecked[1]) {
                    searchDirs.add(new File(Environment.getExternalStorageDirectory().getAbsolutePath()));
                }
                if (searchDirs.size() > 0) {
                    startSearch(searchDirs);
                }
            }
        });

        builder.setNegativeButton(R.string.string_cancel, null);
        alertDialog = builder.create();
        alertDialog.show();
    }

    private void startSearch(final ArrayList<File> dirs) {
        // The title and progress bar change on the UI thread before the worker starts; the posted
        // result runnable restores them.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.action_rom_searching);
        }
        if (progressBar != null) {
            progressBar.progressiveStart();
            progressBar.setVisibility(View.VISIBLE);
        }
        foundFiles = new ArrayList<>();
        Thread searchThread = new Thread() {
            @Override
            public void run() {
                // Set on the worker thread itself, so isSearching reports true once the thread is
                // running.
                searching = true;
                for (File dir : dirs) {
                    try {
                        // Each root is scanned separately. An OutOfMemoryError or a deep-recursion
                        // StackOverflowError abandons only that root: files already added stay in
                        // foundFiles and the remaining roots are still scanned.
                        scanFile(dir);
                    }
                    catch (OutOfMemoryError | StackOverflowError e) {
                        e.printStackTrace();
                        System.gc();
                    }
                }
                // Result handling goes back to the UI thread. setupToolbar restores the normal
                // title, and searching is cleared before any dialog or toast appears.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar != null) {
                            progressBar.progressiveStop();
                            progressBar.setVisibility(View.GONE);
                        }
                        setupToolbar();
                        searching = false;
                        if (foundFiles.size() > 0) {
                            String[] foundPaths = new String[foundFiles.size()];
                            for (int i = 0; i < foundFiles.size(); i++) {
                                Log.d(tag, "found file = " + foundFiles.get(i));
                                foundPaths[i] = foundFiles.get(i).getAbsolutePath();
                            }
                            MaterialDialog.Builder builder = new MaterialDialog.Builder(NdsGbaSlotFileSelectActivity.this);
                            builder.title(R.string.settings_core_file_search_result);
                            // Not cancelable, so the dialog closes only
                            // through the OK button.
                            builder.cancelable(false);
                            builder.items(foundPaths);
                            // -1 means no item is preselected. The callback ignores a negative
                            // position or an empty list, then stores the picked ROM path.
                            builder.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                                @Override
                                public boolean onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                                    if (which < 0) return true;
                                    if (foundFiles == null) return true;
                                    if (foundFiles != null && foundFiles.size() == 0) return true;
                                    final String filePath = foundFiles.get(which).getAbsolutePath();
                                    Log.d(tag,"selected item = " + filePath);
                                    // Write to settings
                                    final AdState settings = new AdState(NdsGbaSlotFileSelectActivity.this);
                                    settings.setGbaSlotRomPath(filePath);
                                    String msg = "file = " + filePath;
                                    ToastCompat.makeText(NdsGbaSlotFileSelectActivity.this, msg, Toast.LENGTH_LONG).show();
                                    // The save is looked for first as the path
                                    // FileUtils.removeExtension returns with .sav appended, then
                                    // at AdState's default save path for the ROM. If neither file
                                    // exists, the stored save path is left as it was.
                                    String saveFilePath = FileUtils.removeExtension(filePath) + ".sav";
                                    File saveFile = new File(saveFilePath);
                                    if (saveFile.exists()) {
                                        settings.setGbaSlotSavePath(saveFilePath);
                                    } else {
                                        saveFilePath = settings.getDefaultSavePath(filePath);
                                        saveFile = new File(saveFilePath);
                                        if (saveFile.exists()) {
                                            settings.setGbaSlotSavePath(saveFilePath);
                                        } else {
                                            // null tells the posted runnable to leave
                                            // saveNameField unchanged, because no candidate save
                                            // file exists.
                                            saveFilePath = null;
                                        }
                                    }
                                    final String finalSaveFilePath = saveFilePath;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            romNameField.setText(filePath);
                                            if (finalSaveFilePath != null)
                                                saveNameField.setText(finalSaveFilePath);
                                        }
                                    });
                                    return true;
                                }
                            });
                            builder.positiveText(R.string.string_ok);
                            // Skips showing the dialog when the activity is finishing or
                            // destroyed, as its window would no longer be valid.
                            if (!isFinishing() && !isDestroyed()) {
                                resultDialog = builder.build();
                                resultDialog.show();
                            }
                        }
                        else {
                            // With no matches, a toast is shown instead of an empty list dialog.
                            String msg = getString(R.string.settings_core_bios_not_found);
                            ToastCompat.makeText(NdsGbaSlotFileSelectActivity.this, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        };
        searchThread.start();
    }

    /**
     * Walks the tree depth-first, so recursion depth equals directory depth. Each directory
     * visited adds a 10 ms sleep; a tree with 1,000 directories therefore takes at least 10
     * seconds. listFiles returns null for unreadable directories, and those are skipped.
     */
    private void scanFile(File parent) {
        if (parent.isDirectory()) {
            File[] children = parent.listFiles();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (children != null) {
                for (File child : children) {
                    scanFile(child);
                }
            }
        } else {
            // Files are kept only by their extension, compared in matchesExtension.
            if (matchesExtension(parent.getName())) {
                foundFiles.add(parent);
            }
        }
    }

    /**
     * Shows a toast whenever a scan is running, so each caller that gates on this also informs the
     * user.
     */
    private boolean isSearching() {
        if (searching) {
            String msg = getString(R.string.settings_core_bios_searching_message);
            ToastCompat.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
        return searching;
    }

    private boolean matchesExtension(String fileName) {
        String extension = FileUtils.getExtension(fileName);
        // Whatever FileUtils.getExtension returns is compared with "gba" ignoring case.
        return extension.equalsIgnoreCase(romExtension);
    }

    /**
     * Writes the "none" marker to both stored paths, which onCreate and the pickers treat as
     * unset. Both fields show placeholder text rather than being emptied.
     */
    private void clearSelection() {
        AdState settings = new AdState(this);
        settings.setGbaSlotRomPath("none");
        romNameField.setText(R.string.settings_core_bios_select_file_user_selected);
        settings.setGbaSlotSavePath("none");
        saveNameField.setText(R.string.settings_core_bios_select_file_user_selected);
    }

}
