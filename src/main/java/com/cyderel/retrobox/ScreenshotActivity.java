/*
 * Shows a two-column grid of the other images that the game data lists for the ROM.
 * showBoxArtDialog takes an image path and, once confirmed, has it copied as box art under the
 * ROM's base name.
 */
package com.cyderel.retrobox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.epsxe.ePSXe_mk3.R;
import com.cyderel.retrobox.screenshot.ScreenshotAdapter;
import com.cyderel.retrobox.utility.FileUtils;

import java.io.File;

/**
 * Shows the snapshots taken of a game; the one chosen becomes the game's box art.
 */
public class ScreenshotActivity extends Activity {

    private AdState gameData;
    private String romName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String romPath = getIntent().getStringExtra("ROM_FILE_PATH");
        // For example, /roms/game.gba gives game; copyBoxArt receives this name, not the full
        // path.
        romName = FileUtils.removeExtension(new File(romPath).getName());
        gameData = new AdState(this);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new GridLayoutManager(this, 2));
        list.setAdapter(new ScreenshotAdapter(this, gameData.getOtherImagePaths(romPath)));
        setContentView(list);
    }

    public void showBoxArtDialog(final String path) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.string_screenshot_box_art)
                .setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a successful copy sets RESULT_OK and closes the screen. A failed
                        // copy leaves the grid open and the result unset.
                        if (gameData.copyBoxArt(path, romName)) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                })
                .setNegativeButton(R.string.string_cancel, null)
                .show();
    }
}
