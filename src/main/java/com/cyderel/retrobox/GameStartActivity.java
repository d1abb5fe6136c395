/*
 * Sits between the game list and the game screen. It picks a start mode, fills the game screen's
 * extras, records the ROM as the console's last played game, and waits for the game screen's
 * result. It then passes that result back and finishes.
 */
package com.cyderel.retrobox;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.utility.FileUtils;

import java.io.File;

/**
 * Starts the game screen for the ROM file chosen in the game list and hands its result back.
 * A zip that holds one ROM is extracted into the console's tmp folder first.
 */
public class GameStartActivity extends Activity {

    private static final int REQUEST_PLAY = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the game screen launched earlier is still pending, so returning here
        // avoids starting a second one.
        if (savedInstanceState != null) {
            return;
        }

        String romFile = getIntent().getStringExtra("ROM_FILE");
        ConsoleSettings settings = new ConsoleSettings(this);
        String mode = "GAME";
        // The BIOS path gives BIOS mode, and an .fds file on the NES console gives FDS; anything
        // else stays GAME.
        if (romFile.equals(new AdState(this).getBiosPath("BIOS"))) {
            mode = "BIOS";
        } else if (settings.isCurrentConsole("NES") && FileUtils.getExtension(romFile).equalsIgnoreCase("fds")) {
            mode = "FDS";
        }

        Intent intent = new Intent(this, SecondActivity.class);
        intent.putExtra("ROM_FILE", romFile);
        intent.putExtra("MODE", mode);
        intent.putExtra("NEW_START", false);
        intent.putExtra("LOAD_SLOT_NUM", 0);
        // The current music stream volume is passed along to the game screen.
        intent.putExtra("VOLUME", ((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        if (FileUtils.isZip(romFile)) {
            String romName = FileUtils.findRomNameInZip(this, new File(romFile));
            String tmpDir = settings.getTmpDirectory();
            // UNARCHIVED_FILE is set only when a ROM name was found and extraction returned 0.
            // Otherwise the game screen receives just the zip path.
            if (romName != null && FileUtils.extractZip(romFile, tmpDir, null) == 0) {
                intent.putExtra("UNARCHIVED_FILE", tmpDir + "/" + romName);
            }
        }

        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("LAST_PLAY_GAME_" + settings.getConsoleCode(), romFile).apply();
        startActivityForResult(intent, REQUEST_PLAY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The game screen's result code is forwarded unchanged; its data intent is dropped.
        setResult(resultCode);
        finish();
    }
}
