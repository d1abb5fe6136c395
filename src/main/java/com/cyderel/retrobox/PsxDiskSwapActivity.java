/*
 * Lets the player choose a disc to swap to, in a mode set by the SWAP_MODE extra. "index" lists
 * maxIndex numbered discs. Any other value browses folders, starting at the folder of
 * ROM_FILE_PATH and listing subfolders plus the files that ConsoleSettings accepts. Each tap
 * records either selectedFile or selectedIndex and calls finish, which returns RESULT_OK carrying
 * both extras. The one not chosen is null or -1, and up navigation returns both unset.
 */
package com.cyderel.retrobox;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.epsxe.ePSXe_mk3.R;
import com.cyderel.retrobox.ads.BannerAdManager;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.main.GameItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PsxDiskSwapActivity extends AppCompatActivity {

    /**
     * Decides which plain files appear in folder mode; folders are always listed.
     */
    private ConsoleSettings romFilter;
    private EditText folderPathField;
    private String currentFolder;
    private String selectedFile;
    /**
     * -1 means no disc index was chosen; a chosen index is zero-based.
     */
    private int selectedIndex;

    private BannerAdManager bannerAdManager;

    private int maxIndex;

    private AdState settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psx_disk_swap);
        setupToolbar();

        romFilter = new ConsoleSettings(this);
        settings = new AdState(this);
        selectedFile = null;
        selectedIndex = -1;

        Intent intent = getIntent();
        String swapMode = intent.getStringExtra("SWAP_MODE");
        // Defaults to 1, so index mode shows a single entry when the extra is absent.
        maxIndex = intent.getIntExtra("SWAP_MAX_INDEX", 1);
        String romPath = intent.getStringExtra("ROM_FILE_PATH");

        // Index mode hides the path bar and never calls loadFolder. Folder mode opens the ROM's
        // containing folder.
        if (swapMode.equals("index")) {
            setFolderMode(false);
            showDiskIndexList();
        }
        else {
            setFolderMode(true);
            File f = new File(romPath);
            loadFolder(f.getParent());
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Clears both choices, so the caller receives null and -1, meaning nothing was
                // picked.
                selectedFile = null;
                selectedIndex = -1;
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish() {
        // Setting the result in finish means every close that goes through finish reports the
        // current choice.
        Intent returnIntent = new Intent(getApplicationContext(), SecondActivity.class);
        returnIntent.putExtra("SWAP_FILE", selectedFile);
        returnIntent.putExtra("SWAP_INDEX", selectedIndex);
        setResult(RESULT_OK, returnIntent);
        super.finish();
    }

    @Override
    public void onPause() {
        if (bannerAdManager != null)
            bannerAdManager.pauseAd();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerAdManager != null)
            bannerAdManager.resumeAd();
    }

    @Override
    public void onDestroy() {
        if (bannerAdManager != null)
            bannerAdManager.destroyAd();
        super.onDestroy();
    }

    /**
     * In index mode folderPathField stays null. listEntries writes to it, so it must only run in
     * folder mode.
     */
    private void setFolderMode(boolean enabled) {
        if (!enabled) {
            LinearLayout folderPathArea = (LinearLayout) findViewById(R.id.linear_layout_for_folder_path);
            folderPathArea.removeAllViews();
            return;
        }
        folderPathField = (EditText) findViewById(R.id.et_folder_path);
        ImageButton btn = (ImageButton) findViewById(R.id.button_folder_to_parent);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File f = new File(currentFolder);
                // getParent is null at the filesystem root, so the button does nothing there.
                if (f.getParent() != null)
                    loadFolder(f.getParent());
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.item_playing_menu_change_disk);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Each call records currentFolder and rebuilds the adapter and click listener. The listener
     * captures this call's gameList, so tapped positions line up with the displayed rows.
     */
    private void loadFolder(String currentDirPath) {
        currentFolder = currentDirPath;
        final List<GameItem> gameList = listEntries(currentDirPath);
        int i;
        String[] romTitles = new String[gameList.size()];
        String[] romPath = new String[gameList.size()];
        for (i=0;i<gameList.size();i++) {
            romTitles[i] = gameList.get(i).title;
            if (!gameList.get(i).isFolder)
                romPath[i] = gameList.get(i).filePath;
            else
                romPath[i] = "";
        }
        List<Map<String, String>> entries = new ArrayList<>();
        for (i = 0; i < romTitles.length; i++) {
            Map<String, String> entry = new HashMap<>();
            entry.put("main", romTitles[i]);
            // Folders get an empty second line, while files show their full path.
            entry.put("sub", romPath[i]);
            entries.add(entry);
        }
        final SimpleAdapter listAdapter = new SimpleAdapter(
                this,
                entries,
                android.R.layout.simple_list_item_2,
                new String[] {"main", "sub"},
                new int[] {android.R.id.text1, android.R.id.text2}
        );
        final ListView list = (ListView) findViewById(R.id.lv_list);
        if (list != null) {
            list.setAdapter(listAdapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Ignores a position outside the captured list.
                    if (gameList.size() <= i) return;
                    GameItem selection = gameList.get(i);
                    if (selection.isFolder) {
                        // Opening a subfolder reloads the same list in place, and the parent
                        // button walks back up through currentFolder.
                        loadFolder(selection.filePath);
                    } else {
                        selectedFile = selection.filePath;
                        selectedIndex = -1;
                        finish();
                    }
                }
            });
        }
    }

    private void showDiskIndexList() {
        int i;
        String[] diskLabels = new String[maxIndex];
        // Labels are 1-based while the returned index is 0-based. With maxIndex 3, the rows read
        // R.string.string_disk followed by 1, 2 and 3, and tapping the second row returns
        // SWAP_INDEX 1.
        for (i=0;i<maxIndex;i++)
            diskLabels[i] = getString(R.string.string_disk) + (i + 1);
        // add to list
        final ArrayAdapter<String> listAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, diskLabels);
        final ListView list = (ListView) findViewById(R.id.lv_list);
        if (list != null) {
            list.setAdapter(listAdapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    selectedFile = null;
                    selectedIndex = i;
                    finish();
                }
            });
        }
    }

    /**
     * Also shows the path in the path field. Entries keep listFiles order without sorting. A path
     * that is not a readable directory yields an empty list.
     */
    private List<GameItem> listEntries(String currentDirPath) {
        folderPathField.setText(currentDirPath);
        List<GameItem> entries = new LinkedList<>();
        File dir = new File(currentDirPath);
        File[] files = dir.listFiles();
        if (files == null) return entries;
        for(File file : files) {
            GameItem item = new GameItem();
            boolean enabled = true;
            item.title = file.getName();
            item.filePath = file.getAbsolutePath();
            if (file.isDirectory())
                item.isFolder = true;
            else  {
                String fileName = file.getName();
                // The second argument passed to isRomFileSupported is false for every file checked
                // here.
                if (!romFilter.isRomFileSupported(fileName, false))
                    enabled = false;
            }
            if (enabled)
                entries.add(item);
        }
        return entries;
    }

}
