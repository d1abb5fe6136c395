/*
 * Lets the user browse folders starting from the current save-data directory, pick one and save it
 * as the save path once a write test passes, or reset it to the default. The text field is the
 * shared state. refreshList lists subfolders of whatever path the field holds, list taps rewrite
 * the field and list again, and applyFolder reads the field when the user confirms. resetFolder
 * clears the stored path and reads the default back into the field.
 */
package com.cyderel.retrobox;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.epsxe.ePSXe_mk3.R;
import com.cyderel.retrobox.console.ConsoleSettings;

import java.io.File;
import java.util.ArrayList;

import me.drakeet.support.toast.ToastCompat;

public class SaveFolderSelectActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText folderPathView;
    private ConsoleSettings settings;
    private AlertDialog infoDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_folder_select);
        setupToolbar();

        settings = new ConsoleSettings(this);
        folderPathView = findViewById(R.id.et_save_folder_path);
        String path = settings.getSaveDataDirectory(true);
        folderPathView.setText(path);
        bindButtons();
        // Must run after folderPathView is set, because the listing starts from the field's text.
        refreshList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_reset_default:
                resetFolder();
                // resetFolder only updates the field, so the list is rebuilt here for the default
                // folder.
                refreshList();
                break;
            case R.id.button_user_select:
                applyFolder();
                break;
            case R.id.button_user_readme:
                showReadme();
                break;
        }
    }

    @Override
    public void onDestroy() {
        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
        }

        super.onDestroy();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings_other_save_data_path);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void bindButtons() {
        Button select = findViewById(R.id.button_user_select);
        if(select != null)
            select.setOnClickListener(this);

        Button reset = findViewById(R.id.button_reset_default);
        if(reset != null)
            reset.setOnClickListener(this);

        Button readme = findViewById(R.id.button_user_readme);
        if(readme != null)
            readme.setOnClickListener(this);
    }

    private void showReadme() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.string_unzip_readme));
        builder.setMessage(getString(R.string.string_select_folder_message));
        builder.setPositiveButton(getString(R.string.string_ok), null);
        infoDialog = builder.create();
        // Skips showing the dialog when the activity is already finishing.
        if(!isFinishing()) {
            infoDialog.show();
        }
    }

    private void refreshList() {
        // The path comes from the text field, so a path the user types is listed too.
        String path = folderPathView.getText().toString();
        final File folder = new File(path);
        final ArrayList<String> list = new ArrayList<>();

        File[] folders = folder.listFiles();
        // Entry 0 is always the "up" item and subfolders start at index 1. That way a tapped
        // position indexes list directly.
        list.add(getString(R.string.action_rom_directory_upon));
        // A missing or unreadable folder gives null, which leaves only the "up" entry.
        if(folders != null) {
            for(File child : folders) {
                if(child.isDirectory())
                    list.add(child.getName());
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_list_item_1, list);
        ListView listView = findViewById(R.id.lv_list);
        if(listView == null) {
            return;
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(position == 0) {
                String parentPath = folder.getParent();
                // Going up is ignored at the root or when the parent folder does not exist.
                if(parentPath == null || !(new File(parentPath)).exists())
                return;

                folderPathView.setText(parentPath);
                refreshList();
            } else {
                // Joins the listed path with the child's name, for example "/sdcard" + "/" +
                // "Saves" gives "/sdcard/Saves".
                String selectedPath = path + '/' + list.get(position);
                folderPathView.setText(selectedPath);
                refreshList();
            }
            }
        });
    }

    private void applyFolder() {
        String path = folderPathView.getText().toString();
        boolean result = true;

        // A missing folder counts as writable if mkdirs creates it. An existing folder is tested
        // by creating and then deleting a "permission_test" subfolder, and a SecurityException
        // counts as a failure.
        try {
            File folder = new File(path);
            if (!folder.exists()) {
                result = folder.mkdirs();
            } else {
                File testFolder = new File(path + "/permission_test");
                result = testFolder.mkdirs();
                if(result)
                    testFolder.delete();
            }
        } catch (SecurityException exp) {
            exp.printStackTrace();
            result = false;
        }

        int messageId;
        if(result) {
            // The path is saved and setUpPspDirectories is called only after the write test
            // passes. A toast reports either outcome.
            settings.setSaveDataPath(path);
            settings.setUpPspDirectories();
            folderPathView.setText(path);
            messageId = R.string.action_settings_done;
        } else {
            messageId = R.string.string_select_save_folder_no_writeable;
        }
        ToastCompat.makeText(this, messageId, Toast.LENGTH_LONG).show();
    }

    private void resetFolder() {
        // The default path is read back right after clearing and shown in the field.
        settings.clearSaveDataPath();
        String path = settings.getSaveDataDirectory(true);
        folderPathView.setText(path);
        ToastCompat.makeText(this, R.string.action_settings_reset, Toast.LENGTH_LONG).show();
    }
}
