/*
 * Builds one row per state slot from the files the game data names for the ROM. Each row gets a
 * title, the modification time of its state file (or an empty tag), and its thumbnail path.
 * onSlotSelected returns a slot number to the caller. confirmSlotDelete removes a slot's data
 * after confirmation and then rebuilds every row from disk.
 */
package com.cyderel.retrobox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;

import com.epsxe.ePSXe_mk3.R;
import com.cyderel.retrobox.main.GameItem;
import com.cyderel.retrobox.statesave.StateSaveAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the state slots of a game with their thumbnails. Slot 0 is the quick save slot. The
 * chosen slot goes back to the game screen as STATE_SELECTED_SLOT; the game screen saves or
 * loads it as TYPE ("save" or "load") asked.
 */
public class StateSaveActivity extends Activity {

    /**
     * Slots 0 through 9; only slot 0 uses the quick-save title, and the others show their number.
     */
    private static final int SLOT_COUNT = 10;

    private RecyclerView slotList;
    private AdState gameData;
    private String romPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        romPath = getIntent().getStringExtra("ROM_FILE_PATH");
        gameData = new AdState(this);
        // Only a TYPE of exactly "save" gives the save title; any other or missing value shows the
        // load title.
        setTitle("save".equals(getIntent().getStringExtra("TYPE")) ? R.string.item_playing_menu_save_from_list : R.string.item_playing_menu_load_from_list);
        slotList = new RecyclerView(this);
        slotList.setLayoutManager(new LinearLayoutManager(this));
        setContentView(slotList);
        refreshList();
    }

    private void refreshList() {
        // The thumbnail is looked up by file name with extension (game.gba), while the state file
        // is looked up by the full ROM path.
        String romName = new File(romPath).getName();
        List<GameItem> slots = new ArrayList<>();
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            GameItem item = new GameItem();
            item.title = slot == 0 ? getString(R.string.string_state_slot_quick) : getString(R.string.string_state_slot, slot);
            File stateFile = new File(gameData.getDataPath(romPath, AdState.SaveKey.KEY_STATE_SAVE_DATA, slot));
            // An empty tag marks a slot with no state file. The kk pattern prints hours 1 to 24.
            item.tag = stateFile.exists() ? DateFormat.format("yyyy/MM/dd kk:mm", stateFile.lastModified()).toString() : "";
            item.coverPath = gameData.getStateScreenshotPath(romName, slot);
            slots.add(item);
        }
        // A new adapter on each refresh, so the rows reflect the files as they are now.
        slotList.setAdapter(new StateSaveAdapter(this, slots));
    }

    public void onSlotSelected(int slot) {
        Intent intent = new Intent();
        intent.putExtra("STATE_SELECTED_SLOT", slot);
        // The caller receives only the slot number; this screen itself neither saves nor loads.
        setResult(RESULT_OK, intent);
        finish();
    }

    public void confirmSlotDelete(final int slot) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.string_delete)
                .setMessage(R.string.action_delete_confirm)
                .setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes this slot's state data for the ROM, then rebuilds the rows so
                        // the slot's date and thumbnail disappear.
                        gameData.deleteData(romPath, AdState.SaveKey.KEY_STATE_SAVE_DATA, slot);
                        refreshList();
                    }
                })
                .setNegativeButton(R.string.string_cancel, null)
                .show();
    }
}
