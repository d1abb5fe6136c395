/*
 * Checks, under Robolectric, where AdState places state files for the GBA console, that an
 * existing numbered slot keeps its file name, and that deleting the slot also removes its
 * thumbnail.
 */
package com.cyderel.retrobox;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.cyderel.retrobox.console.ConsoleSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdStateTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void stateSlotsLiveUnderTheConsoleFolderAndDeleteWithTheirThumbnail() throws Exception {
        // Set first so every path below falls under the gba folder.
        new ConsoleSettings(context).setConsoleByCode("GBA");
        AdState storage = new AdState(context);
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MatsuPlayer/gba/";

        // Slot 0 has a fixed name under autostate. Slot 3 only has its prefix game_ and suffix
        // .state3 pinned.
        assertEquals(root + "autostate/game.state", storage.getDataPath("/roms/game.gba", AdState.SaveKey.KEY_STATE_SAVE_DATA, 0));
        String slot3 = storage.getDataPath("/roms/game.gba", AdState.SaveKey.KEY_STATE_SAVE_DATA, 3);
        assertTrue(slot3, slot3.startsWith(root + "state/game_") && slot3.endsWith(".state3"));
        // Creating the file lets the next call show that an existing slot file is reused.
        assertTrue(new File(slot3).createNewFile());
        // an existing numbered slot keeps its file name
        assertEquals(slot3, storage.getDataPath("/roms/game.gba", AdState.SaveKey.KEY_STATE_SAVE_DATA, 3));

        // A 4 by 4 bitmap is enough to write a thumbnail. Its path keeps the full ROM file name,
        // as in game.gba.jpg.state3.
        storage.saveThumbnail("game.gba", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 3);
        assertEquals(root + "state/game.gba.jpg.state3", storage.getStateScreenshotPath("game.gba", 3));

        storage.deleteData("/roms/game.gba", AdState.SaveKey.KEY_STATE_SAVE_DATA, 3);
        assertFalse(new File(slot3).exists());
        // Once the thumbnail is gone, the lookup gives null rather than a path.
        assertNull(storage.getStateScreenshotPath("game.gba", 3));
    }
}
