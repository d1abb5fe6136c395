/*
 * Stores a snapshot for a game and opens the screenshot screen for that game's ROM path. It then
 * taps the only card, confirms, and checks that the snapshot became the game's box art and that
 * the screen returned RESULT_OK.
 */
package com.cyderel.retrobox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.cyderel.retrobox.console.ConsoleSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotActivityTest {

    @Test
    public void chosenSnapshotBecomesTheBoxArt() {
        Context context = RuntimeEnvironment.getApplication();
        new ConsoleSettings(context).setConsoleByCode("GBA");
        AdState storage = new AdState(context);
        // An 8x8 bitmap stored under "game" without extension, while the ROM path below ends in
        // game.gba.
        storage.saveSnapshot("game", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // No box art yet, so the later assertion shows that the tap and confirm set it.
        assertNull(storage.getBoxArtPath("game.gba"));

        Intent intent = new Intent(context, ScreenshotActivity.class).putExtra("ROM_FILE_PATH", "/roms/game.gba");
        ScreenshotActivity activity = Robolectric.buildActivity(ScreenshotActivity.class, intent).setup().get();
        // The list has no layout id here and is reached as the first child of the content frame.
        RecyclerView list = (RecyclerView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).findViewById(com.epsxe.ePSXe_mk3.R.id.cardView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work that the confirm posted to the main thread before the box art is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(storage.getBoxArtPath("game.gba"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
