/*
 * Lets the user pick, auto-find or clear the firmware file saved under one key for the current
 * console. The key is the intent's data string, or "BIOS" when that is absent. onCreate picks the
 * accepted extensions from the console code. The file picker and the background search both pass
 * candidates through isValidBios, which checks file size and, for the PSX/default case, a header
 * signature. Accepted paths are saved with AdState.setBiosPath. The volatile searching flag is set
 * by the worker thread and cleared on the main thread through handler, and rejectIfSearching uses
 * it to block picking, clearing and leaving while a scan runs. Native ads load on the first focus
 * gain and again after a configuration change, and follow the pause, resume and destroy lifecycle
 * through adLoader.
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
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.files.FileBrowserDialog;
import com.cyderel.retrobox.utility.FileUtils;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

public class PsxFileSelectActivity extends AppCompatActivity implements View.OnClickListener {
    private final String tag = PsxFileSelectActivity.class.getSimpleName();

    private SmoothProgressBar progressBar;
    private Handler handler;

    private Dialog fileChooserDialog;
    private AlertDialog infoDialog;
    private MaterialDialog searchResultDialog;
    private AdState biosStore;
    private EditText biosPathView;
    private ConsoleSettings settings;

    private String biosType;
    /**
     * Volatile because the search thread writes it and the main thread reads it in
     * rejectIfSearching.
     */
    private volatile boolean searching;
    /**
     * A new list is made for each search. scanFile fills it on the worker thread, and the main
     * thread reads it only in the runnable posted after the scan loop ends.
     */
    private List<File> foundFiles;
    private String romExtensions;
    private String primaryExtension;
    /**
     * Keeps onWindowFocusChanged from loading ads again on later focus gains.
     * onConfigurationChanged clears it.
     */
    private boolean adsShown;
    /**
     * Index 0 means removable storage and index 1 means primary external storage. Both are reset
     * to true each time the search dialog opens.
     */
    private boolean[] storageChecked;
    private NativeAdManager adLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psx_file_select);
        // The data string is the key for getBiosPath and setBiosPath, and it selects the title,
        // the readme text and the NDS size rules.
        biosType = getIntent().getDataString();
        if(biosType == null)
            biosType = "BIOS";
        handler = new Handler();

        setupToolbar();

        biosStore = new AdState(this);
        settings = new ConsoleSettings(this);
        progressBar = findViewById(R.id.progress_bar);
        searching = false;

        // PSX, GBA and any unknown code share the "bin" branch. For NDS only the firmware key uses
        // "bin", while the ARM7 and ARM9 keys use "rom". matchesBiosFileName compares
        // primaryExtension ignoring case. romExtensions is the comma-separated list of five
        // spellings passed to the file picker.
        switch (settings.getConsoleCode()) {
            case "PSX":
            case "GBA":
            default:
                romExtensions = "bin,Bin,BIN,bIn,biN";
                primaryExtension = "bin";
                break;
            case "NES":
                romExtensions = "rom,Rom,ROM,rOm,roM";
                primaryExtension = "rom";
                break;
            case "PCE":
                romExtensions = "pce,Pce,PCE,pCe,pcE";
                primaryExtension = "pce";
                break;
            case "NDS":
                if(biosType.equals("NDS_FW")) {
                    romExtensions = "bin,Bin,BIN,bIn,biN";
                    primaryExtension = "bin";
                } else {
                    romExtensions = "rom,Rom,ROM,rOm,roM";
                    primaryExtension = "rom";
                }
                break;
        }

        AdState store = new AdState(this);
        String biosPath = store.getBiosPath(biosType);
        biosPathView = findViewById(R.id.tv_bios_file);
        // "none" is the value clearBios stores to mean that no file is set, so the field is left
        // empty in that case.
        if(!biosPath.equals("none")) {
            biosPathView.setText(biosPath);
        }

        adsShown = false;
        bindButtons();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // When a scan is running this only shows the toast and keeps the screen open. finish()
            // checks the flag again, so other exit paths are blocked too.
            if(!rejectIfSearching()) {
                finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_user_select:
                if(!rejectIfSearching())
                    selectBios();
                break;
            case R.id.button_auto_search:
                if(!rejectIfSearching())
                    showSearchOptions();
                break;
            case R.id.button_user_clear:
                if(!rejectIfSearching())
                    clearBios();
                break;
            case R.id.button_user_readme:
                // The readme is allowed during a search because it only opens a dialog.
                showReadme();
                break;
        }
    }

    @Override
    public void finish() {
        // Covers every caller of finish(), including the up button, while searching is true.
        if(rejectIfSearching())
            return;

        super.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Ads are reloaded right away. Clearing the flag makes the next focus gain load them
        // again.
        adsShown = false;
        loadAds();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus && !adsShown){
            loadAds();
            adsShown = true;
        }
    }

    @Override
    public void onPause() {
        if(adLoader != null)
            adLoader.onAdsRequested();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(adLoader != null)
            adLoader.onAdsDismissed();
    }

    @Override
    public void onDestroy() {
        // Stops the progress animation and dismisses any dialog that is still showing, so no
        // dialog window outlives the activity.
        if (progressBar != null) {
            progressBar.progressiveStop();
            progressBar.setVisibility(View.GONE);
        }

        if (fileChooserDialog != null && fileChooserDialog.isShowing()) {
            fileChooserDialog.dismiss();
        }

        if (searchResultDialog != null && searchResultDialog.isShowing()) {
            searchResultDialog.dismiss();
        }

        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
        }

        if(adLoader != null)
            adLoader.destroy();
        super.onDestroy();
    }

    private void loadAds() {
        // Only levels other than NOT_NEED and WARNING build a NativeAdManager. Nothing loads if
        // the layout has no ad container.
        AdStates.AdLevel level = biosStore.getAdLevel();
        if(level == AdStates.AdLevel.NOT_NEED) {
            return;
        }

        LinearLayout linearLayoutAdContainer = findViewById(R.id.linearLayout_ads_area);
        if(linearLayoutAdContainer == null) {
            return;
        }

        if(level == AdStates.AdLevel.WARNING) {
            return;
        }

        adLoader = new NativeAdManager(this, linearLayoutAdContainer, 2,
                getString(R.string.admob_native_advance_id));
        adLoader.loadNativeAds();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            int titleId;
            // The title depends only on biosType. startSearch replaces it with a "searching"
            // title, and setupToolbar is called again afterwards to restore it.
            switch (biosType) {
                case "NDS_BIOS_ARM7":
                    titleId = R.string.settings_core_bios_nds_arm7_select_file;
                    break;
                case "NDS_BIOS_ARM9":
                    titleId = R.string.settings_core_bios_nds_arm9_select_file;
                    break;
                case "NDS_FW":
                    titleId = R.string.settings_core_firmware_select_file;
                    break;
                default:
                    titleId = R.string.settings_core_bios_select_file;
                    break;
            }
            actionBar.setTitle(titleId);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void bindButtons() {
        Button search = findViewById(R.id.button_auto_search);
        if(search != null)
            search.setOnClickListener(this);

        Button select = findViewById(R.id.button_user_select);
        if(select != null)
            select.setOnClickListener(this);

        Button clear = findViewById(R.id.button_user_clear);
        if(clear != null)
            clear.setOnClickListener(this);

        Button readme = findViewById(R.id.button_user_readme);
        if(readme != null)
            readme.setOnClickListener(this);
    }

    private void showReadme() {
        String lineSeparator = System.getProperty("line.separator");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.string_unzip_readme));

        // The message is a console-specific first part, a blank line, then a shared second part.
        // For NDS the first part is chosen by biosType, and any key other than ARM7 or ARM9 gets
        // the firmware text.
        switch (settings.getConsoleCode()) {
            case "PSX":
            default:
                builder.setMessage(getString(R.string.settings_core_bios_select_file_message0) +
                        lineSeparator + lineSeparator +
                        getString(R.string.settings_core_bios_select_file_message1)
                );
                break;
            case "NES":
                builder.setMessage(getString(R.string.settings_core_bios_select_file_message0_for_nes) +
                        lineSeparator + lineSeparator +
                        getString(R.string.settings_core_bios_select_file_message1)
                );
                break;
            case "PCE":
                builder.setMessage(getString(R.string.settings_core_bios_select_file_message0_for_pce) +
                        lineSeparator + lineSeparator +
                        getString(R.string.settings_core_bios_select_file_message1)
                );
                break;
            case "GBA":
                builder.setMessage(getString(R.string.settings_core_bios_select_file_message0_for_gba) +
                        lineSeparator + lineSeparator +
                        getString(R.string.settings_core_bios_select_file_message1)
                );
                break;
            case "NDS":
                String noticeMessage;
                switch(biosType) {
                    case "NDS_BIOS_ARM7":
                        noticeMessage = getString(R.string.settings_core_bios_select_file_message0_for_arm7_nds);
                        break;
                    case "NDS_BIOS_ARM9":
                        noticeMessage = getString(R.string.settings_core_bios_select_file_message0_for_arm9_nds);
                        break;
                    default:
                        noticeMessage = getString(R.string.settings_core_bios_select_file_message0_for_fw_nds);
                    }
                builder.setMessage(noticeMessage +
                        lineSeparator + lineSeparator +
                        getString(R.string.settings_core_bios_select_file_message1)
                );
            }

        builder.setPositiveButton(R.string.string_ok, null);
        infoDialog = builder.create();
        infoDialog.show();
    }

    private void selectBios() {
        final AdState storage = new AdState(this);

        String userDir;
        String path = storage.getBiosPath(biosType);

        // With no saved file the picker opens at the primary external storage root. Otherwise it
        // opens in the saved file's parent folder, for example "/sdcard/bios/" for
        // "/sdcard/bios/x.bin".
        switch(path) {
            default:
                userDir = new File(path).getParent() + "/";
                break;
            case "none":
                userDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                break;
        }

        FileBrowserDialog.OnFileSelectedListener fileSelectedListener = new FileBrowserDialog.OnFileSelectedListener() {
            public void onFileSelected(String file) {
                String message;
                // A file that fails validation is not stored, and only a toast explains why. On
                // success the path is saved first, and the field is then refreshed from the store
                // through handler.
                if (isValidBios(file)) {
                    message = "File = " + file;

                    storage.setBiosPath(biosType, file);
                    handler.post(new Runnable() {
                        public void run() {
                        String biosPath = storage.getBiosPath(biosType);
                        biosPathView.setText(biosPath);
                        }
                    });
                } else {
                    message = getString(R.string.settings_core_bios_is_not_collect);
                }
                ToastCompat.makeText(PsxFileSelectActivity.this, message, Toast.LENGTH_LONG).show();
            }
        };
        fileChooserDialog = new FileBrowserDialog(this, fileSelectedListener, userDir, romExtensions);
        fileChooserDialog.show();
    }

    private void showSearchOptions() {
        String[] items = new String[] {
                getString(R.string.string_external_storage),
                getString(R.string.string_internal_storage)
        };
        // Both boxes start checked, and storageChecked mirrors them, so pressing OK without
        // changes searches both storage kinds.
        boolean[] checked = new boolean[] { true, true };
        storageChecked = new boolean[2];
        storageChecked[0] = true;
        storageChecked[1] = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.settings_core_file_search_dir);
        builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            // Guards the two-element storageChecked array.
            if(which > 1)
                return;

            storageChecked[which] = isChecked;
            }
        });
        builder.setPositiveButton(getString(R.string.string_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ArrayList<File> paths = new ArrayList<>();

                // Removable storage can add several roots from FileUtils, while internal storage
                // adds one. If both boxes are unchecked the list stays empty and no search starts.
                if(storageChecked[0]) {
                    String[] removable = FileUtils.getRemovableStoragePaths(PsxFileSelectActivity.this);
                    for(String path : removable) {
                        paths.add(new File(path));
                    }
                }

                if(storageChecked[1]) {
                    paths.add(new File(Environment.getExternalStorageDirectory().getAbsolutePath()));
                }

                if(paths.size() > 0) {
                    // Search case
                    startSearch(paths);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.string_cancel), null);

        infoDialog = builder.create();
        infoDialog.show();
    }

    /**
     * UI setup runs on the main thread, and the recursive scan runs on a new thread. Results come
     * back through handler, where the flag is cleared, the title and progress bar are reset, and
     * either a result list or a "not found" toast is shown.
     */
    private void startSearch(final ArrayList<File> directories) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.action_files_searching);
        }

        if (progressBar != null) {
            progressBar.progressiveStart();
            progressBar.setVisibility(View.VISIBLE);
        }

        foundFiles = new ArrayList<>();
        new Thread() {
            @Override
            public void run() {
                searching = true;

                for (File dir : directories) {
                    try {
                        scanFile(dir);
                    } catch (OutOfMemoryError | StackOverflowError exp) {
                        exp.printStackTrace();
                        System.gc();
                    }
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    if (progressBar != null) {
                        progressBar.progressiveStop();
                        progressBar.setVisibility(View.GONE);
                    }
                    // Restores the console-specific title that was replaced at the start of the
                    // search.
                    setupToolbar();

                    // Cleared before the result dialog opens, so picking an item and leaving the
                    // screen are allowed again.
                    searching = false;
                    if (foundFiles.size() > 0) {
                        // The array keeps the order of foundFiles, so the dialog's index maps
                        // straight back into that list.
                        String[] list = new String[foundFiles.size()];
                        for (int i = 0; i < foundFiles.size(); ++i) {
                            Log.d(tag, "found file = " + foundFiles.get(i));
                            list[i] = foundFiles.get(i).getAbsolutePath();
                        }

                        MaterialDialog.Builder builder = new MaterialDialog.Builder(PsxFileSelectActivity.this);
                        builder.title(R.string.settings_core_file_search_result);
                        // The dialog cannot be cancelled, so the user must close it with the OK
                        // button.
                        builder.cancelable(false);
                        builder.items(list);

                        // -1 means no item is preselected. Each tap stores the tapped path at once
                        // and shows it in a toast.
                        builder.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                // These checks keep the index inside foundFiles before it is used.
                                if (which >= 0) {
                                    if (foundFiles != null && foundFiles.size() > 0) {
                                        if (which < foundFiles.size()) {
                                            final String selected = foundFiles.get(which).getAbsolutePath();

                                            Log.d(tag, "selected item = " + selected);
                                            AdState store = new AdState(PsxFileSelectActivity.this);
                                            store.setBiosPath(biosType, selected);

                                            // The field update is posted through handler rather
                                            // than set inside the callback.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    biosPathView.setText(selected);
                                                }
                                            });

                                            String message = "file = " + selected;
                                            ToastCompat.makeText(PsxFileSelectActivity.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }

                                return true;
                            }
                        });

                        builder.positiveText(R.string.string_ok);
                        // The search may finish after the activity started finishing or was
                        // destroyed, so no dialog is shown then.
                        if(!isFinishing() && !isDestroyed()) {
                            searchResultDialog = builder.build();
                            searchResultDialog.show();
                        }
                    } else {
                        String message = getString(R.string.settings_core_bios_not_found);
                        ToastCompat.makeText(PsxFileSelectActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                    }
                });
            }
        }.start();
    }

    /**
     * Depth-first walk. Each directory is listed, then the thread sleeps 10 ms, then each child is
     * visited, so 1,000 directories add at least 10 seconds. listFiles returns null for a folder
     * that cannot be read, and that folder is skipped. Files go through the name check before the
     * slower size and content check. For example, "SCPH1001.BIN" passes on the PSX console because
     * "BIN" matches "bin" ignoring case and the name starts with "SCPH".
     */
    private void scanFile(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            try {
               Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (files != null) {
                for (File f : files) {
                    scanFile(f);
                }
            }
            return;
        }

        if (matchesBiosFileName(file.getName())) {
            String fileName = file.getAbsolutePath();
            if (isValidBios(fileName)) {
                foundFiles.add(file);
            }
        }
    }

    /**
     * Returns the flag itself and shows the toast only when it is true.
     */
    private boolean rejectIfSearching() {
        if (searching) {
            ToastCompat.makeText(this, getString(R.string.settings_core_bios_searching_message), Toast.LENGTH_LONG).show();
        }

        return searching;
    }

    /**
     * The extension must equal primaryExtension ignoring case. PSX and unknown codes also need a
     * name of at least four characters starting with "scph" in any case. NES accepts only the base
     * name "disksys", so "DiskSys.rom" passes and "disksys.bin" does not. PCE, GBA and NDS accept
     * any name.
     */
    private boolean matchesBiosFileName(String fileName) {
        String ext = FileUtils.getExtension(fileName);
        if(!ext.equalsIgnoreCase(primaryExtension)) {
            return false;
        }

        String name = FileUtils.removeExtension(fileName);
        switch (settings.getConsoleCode()) {
            case "PSX":
            default:
                if (name.length() < 4) {
                    return false;
                }

                name = name.substring(0, 4);
                if (!name.equalsIgnoreCase("scph")) {
                    return false;
                }
                break;
            case "NES":
                return name.equalsIgnoreCase("disksys");
            case "PCE":
            case "GBA":
            case "NDS":
                break;
        }

        return true;
    }

    private void clearBios() {
        AdState store = new AdState(this);
        // Stores the "none" value that onCreate and selectBios treat as "no file set", and shows a
        // placeholder text.
        store.setBiosPath(biosType, "none");
        biosPathView.setText(getString(R.string.settings_core_bios_select_file_user_selected));
    }

    private boolean isValidBios(String fileName) {
        // Unknown console codes fall through to the PSX check.
        switch (settings.getConsoleCode()) {
            case "PSX":
            default:
                return isValidPsxBios(fileName);
            case "NES":
                return isValidNesBios(fileName);
            case "PCE":
                return isValidPceBios(fileName);
            case "GBA":
                return isValidGbaBios(fileName);
            case "NDS":
                return isValidNdsBios(fileName);
        }
    }

    /**
     * Accepts only a file of exactly 512 * 1024 = 524,288 bytes whose first 512 bytes hold the
     * ASCII text "Sony" at offsets 0x108 to 0x10B (264 to 267).
     */
    private boolean isValidPsxBios(String fileName) {
        final int headerSize = 512;
        boolean isPsxBios = false;
        File file = new File(fileName);

        long fileSize = file.length();
        if (!file.exists() || fileSize != 512 * 1024) {
            return false;
        }

        byte[] data = new byte[headerSize];
        try {
            FileInputStream instream = new FileInputStream(fileName);
            BufferedInputStream bufferedStream = new BufferedInputStream(instream);
            bufferedStream.read(data);
            bufferedStream.close();
            instream.close();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }

        int location = 0x108;
        if (data[location] == 'S' && data[location + 1] == 'o' && data[location + 2] == 'n'
                && data[location + 3] == 'y') {
            isPsxBios = true;
        }

        return isPsxBios;
    }

    /**
     * Accepts only an existing file of exactly 8,192 bytes.
     */
    private boolean isValidNesBios(String file) {
        File f = new File(file);

        long size = f.length();
        if (!f.exists() || size != 8192) {
            return false;
        }

        return true;
    }

    private boolean isValidPceBios(String file) {
        File f = new File(file);

        long size = f.length();
        // Allows 262,144 bytes (256 KiB) or 262,656 bytes, which is the same size plus a 512-byte
        // header.
        if (!f.exists() || (size != 262144 && size != (262144 + 512))) {
            return false;
        }

        return true;
    }

    private boolean isValidGbaBios(String file) {
        File f = new File(file);

        long size = f.length();
        // Accepts only an existing file of exactly 16,384 bytes.
        if (!f.exists() || size != 16384) {
            return false;
        }

        return true;
    }

    private boolean isValidNdsBios(String file) {
        File f = new File(file);
        long size = f.length();

        // The size required depends on the key: 16,384 bytes for ARM7, 4,096 for ARM9 and 262,144
        // for firmware. Any other key is rejected.
        switch(biosType) {
            case "NDS_BIOS_ARM7":
                if (!f.exists() || size != 16384) {
                    return false;
                }
                break;
            case "NDS_BIOS_ARM9":
                if (!f.exists() || size != 4096) {
                    return false;
                }
                break;
            case "NDS_FW":
                if (!f.exists() || size != 256 * 1024) {
                    return false;
                }
                break;
            default:
                return false;
        }

        return true;
    }
}
