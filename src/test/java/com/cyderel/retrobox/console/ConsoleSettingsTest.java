/*
 * Checks that the console saved through ConsoleSettings is read back by a fresh instance. It also
 * checks that the saved code decides which ROM extensions pass, the per-console key suffix, and
 * the button and BIOS flags. Both tests use the Robolectric application context, so the choice
 * persists in that app's storage between instances.
 */
package com.cyderel.retrobox.console;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConsoleSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void chosenConsoleIsKeptAndDecidesTheRomExtensions() {
        // A throwaway instance saves the code, so the next instance proves it is read from
        // storage. The ".SFC" pass shows the extension check ignores case.
        new ConsoleSettings(context).setConsoleByCode("SNES");
        ConsoleSettings settings = new ConsoleSettings(context);
        assertEquals("SNES", settings.getConsoleCode());
        assertTrue(settings.isRomFileSupported("/roms/game.SFC", false));
        assertFalse(settings.isRomFileSupported("/roms/game.gba", false));
        assertEquals("GAME_LIST_POSITION_snes", settings.appendConsoleSuffix("GAME_LIST_POSITION"));
    }

    @Test
    public void buttonCapabilitiesFollowTheConsole() {
        ConsoleSettings settings = new ConsoleSettings(context);
        settings.setConsoleByCode("MD");
        assertTrue(settings.isMegaDrive());
        assertTrue(settings.hasXYButtons());
        assertFalse(settings.usesBios());
        settings.setConsoleByCode("WSC");
        assertFalse(settings.hasSelectButton());
        assertFalse(settings.hasPlayerSelect());
        settings.setConsoleByCode("PSX");
        assertTrue(settings.usesBios());
        assertTrue(settings.hasLRButtons());
    }
}
