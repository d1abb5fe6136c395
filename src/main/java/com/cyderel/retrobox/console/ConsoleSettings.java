/*
 * Holds the currently selected emulated console, stored in a private preferences file, and answers
 * per-console questions from it. These cover controller key tables, localized button and column
 * labels, preference keys and XML resources, storage directories, accepted file extensions, aspect
 * ratios and help resources. The constructor reads the stored console code, and setConsole writes
 * it back, so every getter follows the latest choice. Most getters switch on the enum constant's
 * name or code, which are the same string for each constant. setUpPspDirectories copies bundled
 * assets and creates a storage tree, switching the console to PSP for the duration and then
 * restoring it.
 */
package com.cyderel.retrobox.console;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.epsxe.ePSXe_mk3.R;
import com.cyderel.retrobox.AdState;
import com.cyderel.retrobox.EmuDispatcher;
import com.cyderel.retrobox.utility.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class ConsoleSettings {

	/**
	 * Log tag shared by the asset-copy and directory-creation messages below.
	 */
	private static final String TAG = "a";
	/**
	 * Name of the private SharedPreferences file that holds the NOW_SELECTED_CONSOLE entry. The
	 * constructor reads that entry and setConsole writes it, so both must keep using this name and
	 * key. If either changes, a restart reads nothing and falls back to the MD default.
	 */
	private final String prefsName = "prefs_system_console_settings";

	public void setConsole(ConsoleType console) {
		// The field is assigned before the write, so getters on this instance see the new console
		// at once. A null argument leaves the field null and then throws NullPointerException at
		// the code lookup below.
		this.console = console;

		SharedPreferences prefs = this.context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("NOW_SELECTED_CONSOLE", this.console.code);
		// apply updates the in-memory preferences immediately and writes to disk in the
		// background. A ConsoleSettings built right after this call through the same file
		// therefore already reads the new code.
		editor.apply();
	}

	/**
	 * Any code matching no branch keeps the starting value and selects PSX; a null code throws
	 * NullPointerException at the first equals.
	 */
	public void setConsoleByCode(String code) {
		// Matching is case-sensitive, so "snes" matches no branch and falls back like any other
		// unknown code.
		ConsoleType console = ConsoleType.PSX;
		if (code.equals("PSX")) {
			console = ConsoleType.PSX;
		} else if (code.equals("PSP")) {
			console = ConsoleType.PSP;
		} else if (code.equals("N64")) {
			console = ConsoleType.N64;
		} else if (code.equals("SNES")) {
			console = ConsoleType.SNES;
		} else if (code.equals("NES")) {
			console = ConsoleType.NES;
		} else if (code.equals("NDS")) {
			console = ConsoleType.NDS;
		} else if (code.equals("GBA")) {
			console = ConsoleType.GBA;
		} else if (code.equals("GBC")) {
			console = ConsoleType.GBC;
		} else if (code.equals("WSC")) {
			console = ConsoleType.WSC;
		} else if (code.equals("PCE")) {
			console = ConsoleType.PCE;
		} else if (code.equals("MD")) {
			console = ConsoleType.MD;
		}
		// Going through setConsole persists the choice, so even the PSX fallback for an unknown
		// code is stored and survives a restart.
		setConsole(console);
	}

	public String getConsoleCode() {
		// For every constant the code equals its enum name, so this value round-trips through
		// setConsoleByCode and through the constructor's switch.
		return console.code;
	}

	/**
	 * The list has a fixed size, since Arrays.asList wraps the array; adding or removing entries
	 * throws UnsupportedOperationException. It holds the codes that setConsoleByCode maps
	 * explicitly.
	 */
	public List<String> getConsoleCodes() {
		// The order here differs from the enum's declaration order. A fresh array and list are
		// built on each call, so callers never share one list.
		String[] originalCodes = { "PSX", "PSP", "N64", "SNES", "NES", "NDS",
				"GBA", "GBC", "WSC", "PCE", "MD" };
		return Arrays.asList(originalCodes);
	}

	public boolean isCurrentConsole(String code) {
		// The field's code sits on the left of equals, so a null argument yields false instead of
		// throwing. The comparison is case-sensitive.
		return console.code.equals(code);
	}

	public boolean hasPlayerSelect() {
		// These six are exactly the consoles whose getControllerFields include the player column
		// and whose getMappedKey skips three leading columns; PCE gets both through the default
		// branches. Keep the three lists in step when adding a console.
		String name = console.name();
		return name.equals("NES") || name.equals("SNES") || name.equals("PCE")
				|| name.equals("MD") || name.equals("PSX") || name.equals("N64");
	}

	public boolean hasXYButtons() {
		// True for exactly the consoles whose getButtonMap contains keys 12 and 13, the two
		// indices getButtonIcon draws as X and Y. All other consoles return false.
		String name = console.name();
		return name.equals("PSX") || name.equals("SNES") || name.equals("MD")
				|| name.equals("NDS") || name.equals("PSP");
	}

	public boolean hasAnalogStick() {
		String name = console.name();
		// The same three consoles are the only ones whose getButtonMap contains key 32.
		return name.equals("PSX") || name.equals("N64") || name.equals("PSP");
	}

	public boolean isPsx() {
		return console.name().equals("PSX");
	}

	public boolean hasLRButtons() {
		// The same set as the consoles whose getButtonMap contains keys 14 and 15, which
		// getButtonIcon draws as L and R. MD is left out; its map uses 12, 13, 24 and 25 instead.
		String name = console.name();
		return name.equals("PSX") || name.equals("SNES") || name.equals("GBA")
				|| name.equals("N64") || name.equals("NDS")
				|| name.equals("PSP");
	}

	public boolean hasSelectButton() {
		String name = console.name();
		// Written as an exclusion, so any constant not named here returns true, including one
		// added to the enum. WSC and N64 are the two consoles whose getButtonNames and
		// getControllerFields carry no Select entry.
		return !name.equals("WSC") && !name.equals("N64");
	}

	public boolean isMegaDrive() {
		return console.name().equals("MD");
	}

	public boolean usesBios() {
		// Membership is decided by name alone: five of the eleven constants return true. No other
		// method in this class reads the result.
		String name = console.name();
		return name.equals("NES") || name.equals("PCE") || name.equals("PSX")
				|| name.equals("GBA") || name.equals("NDS");
	}

	public boolean raisesActionButtons() {
		String name = console.name();
		// Written as an exclusion. With the eleven current constants this leaves GBC, WSC, NES,
		// PCE and GBA returning true, and any new constant would return true as well.
		return !name.equals("SNES") && !name.equals("PSX") && !name.equals("MD")
				&& !name.equals("N64") && !name.equals("NDS")
				&& !name.equals("PSP");
	}

	public int[] getButtonMap() {
		int[] buttonMap;
		// Entry i is the key index for the i-th button column of getControllerFields, which is
		// column i plus the number of leading non-button columns. For every console except WSC the
		// array equals the matching table in getMappedKey. GBC and PCE have no case here and get
		// the default layout. A new array is built on each call, so callers may change it freely.
		switch (console.name()) {
		case "WSC":
			// Here the keys 8 to 11 follow the 23 to 20 group and 5, 6, 7 keep that order, while
			// mappingWsc in getMappedKey puts 8 to 11 first and orders them 7, 5, 6. For WSC, an
			// index into this array therefore does not line up with a getControllerFields column.
			buttonMap = new int[] { 0, 1, 2, 4, 5, 6, 7, 23, 22, 18, 19, 21,
					20, 8, 9, 10, 11, 39 };
			break;
		case "GBA":
			buttonMap = new int[] { 0, 1, 14, 15, 3, 2, 4, 5, 6, 7, 23, 22,
					18, 19, 21, 20, 39 };
			break;
		case "SNES":
			buttonMap = new int[] { 0, 1, 12, 13, 14, 15, 3, 2, 4, 5, 6, 7,
					23, 22, 18, 19, 21, 20, 39 };
			break;
		case "MD":
			buttonMap = new int[] { 0, 1, 24, 12, 13, 25, 3, 2, 4, 5, 6, 7,
					23, 22, 18, 19, 21, 20, 39 };
			break;
		case "PSX":
			// PSX has 25 entries, matching the 25 button columns after ID, name and player in
			// getControllerFields. For example, entry 0 is key 0 for the Circle column and entry
			// 24 is key 39 for the macro column.
			buttonMap = new int[] { 0, 1, 12, 13, 14, 15, 26, 27, 29, 30, 3,
					2, 4, 5, 6, 7, 32, 33, 23, 22, 18, 19, 21, 20, 39 };
			break;
		case "NES":
			buttonMap = new int[] { 0, 1, 3, 2, 4, 5, 6, 7, 31, 23, 22, 18,
					19, 21, 20, 39 };
			break;
		case "N64":
			buttonMap = new int[] { 0, 1, 34, 35, 36, 37, 14, 15, 38, 2, 4, 5,
					6, 7, 32, 23, 22, 18, 19, 21, 20, 39 };
			break;
		case "NDS":
			buttonMap = new int[] { 0, 1, 12, 13, 14, 15, 3, 2, 4, 5, 6, 7,
					23, 22, 18, 19, 21, 20, 39 };
			break;
		case "PSP":
			buttonMap = new int[] { 0, 1, 12, 13, 14, 15, 3, 2, 4, 5, 6, 7,
					32, 23, 22, 18, 19, 21, 20, 39 };
			break;
		default:
			buttonMap = new int[] { 0, 1, 3, 2, 4, 5, 6, 7, 23, 22, 18, 19,
					21, 20, 39 };
			break;
		}
		return buttonMap;
	}

	public String[] getButtonNames() {
		String[] buttonNames;
		// Labels are read from string resources on every call, so they follow the device locale.
		// The four diagonal labels join two direction labels with '+', such as the Up label, '+'
		// and the Right label. The GBC and default arrays hold the same twelve entries, and the
		// default serves PCE.
		switch (console.name()) {
		case "NES":
			// NES is the only console with a thirteenth name, the mic label, which lines up with
			// the final NES mask in getButtonMasks.
			buttonNames = new String[] {
					context.getString(R.string.settings_ext_controller_button_a),
					context.getString(R.string.settings_ext_controller_button_b),
					context.getString(R.string.settings_ext_controller_button_select),
					context.getString(R.string.settings_ext_controller_button_start),
					context.getString(R.string.settings_ext_controller_button_up),
					context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_up)
							+ "+" + context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_right)
							+ "+" + context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_down)
							+ "+" + context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_left)
							+ "+" + context.getString(R.string.settings_ext_controller_button_up),
					context.getString(R.string.settings_ext_controller_button_mic) };
			break;
		case "WSC":
			// WSC has no direction labels; its diagonal pairs run around the X1 to X4 labels, with
			// X4 pairing back to X1, and the four Y labels follow. That gives fifteen entries,
			// matching the fifteen WSC masks.
			buttonNames = new String[] {
					context.getString(R.string.settings_ext_controller_button_a),
					context.getString(R.string.settings_ext_controller_button_b),
					context.getString(R.string.settings_ext_controller_button_start),
					context.getString(R.string.settings_ext_controller_button_x1),
					context.getString(R.string.settings_ext_controller_button_x2),
					context.getString(R.string.settings_ext_controller_button_x3),
					context.getString(R.string.settings_ext_controller_button_x4),
					context.getString(R.string.settings_ext_controller_button_x1)
							+ "+" + context.getString(R.string.settings_ext_controller_button_x2),
					context.getString(R.string.settings_ext_controller_button_x2)
							+ "+" + context.getString(R.string.settings_ext_controller_button_x3),
					context.getString(R.string.settings_ext_controller_button_x3)
							+ "+" + context.getString(R.string.settings_ext_controller_button_x4),
					context.getString(R.string.settings_ext_controller_button_x4)
							+ "+" + context.getString(R.string.settings_ext_controller_button_x1),
					context.getString(R.string.settings_ext_controller_button_y1),
					context.getString(R.string.settings_ext_controller_button_y2),
					context.getString(R.string.settings_ext_controller_button_y3),
					context.getString(R.string.settings_ext_controller_button_y4) };
			break;
		case "GBC":
			buttonNames = new String[] {
					context.getString(R.string.settings_ext_controller_button_a),
					context.getString(R.string.settings_ext_controller_button_b),
					context.getString(R.string.settings_ext_controller_button_select),
					context.getString(R.string.settings_ext_controller_button_start),
					context.getString(R.string.settings_ext_controller_button_up),
					context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_up)
							+ "+" + context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_right)
							+ "+" + context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_down)
							+ "+" + context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_left)
							+ "+" + context.getString(R.string.settings_ext_controller_button_up) };
			break;
		case "GBA":
			buttonNames = new String[] {
					context.getString(R.string.settings_ext_controller_button_a),
					context.getString(R.string.settings_ext_controller_button_b),
					context.getString(R.string.settings_ext_controller_button_l),
					context.getString(R.string.settings_ext_controller_button_r),
					context.getString(R.string.settings_ext_controller_button_select),
					context.getString(R.string.settings_ext_controller_button_start),
					context.getString(R.string.settings_ext_controller_button_up),
					context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_up)
							+ "+" + context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_right)
							+ "+" + context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_down)
							+ "+" + context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_left)
							+ "+" + context.getString(R.string.settings_ext_controller_button_up) };
			break;
		case "SNES":
			buttonNames = new String[] {
					context.getString(R.string.settings_ext_controller_button_a),
					context.getString(R.string.settings_ext_controller_button_b),
					context.getString(R.string.settings_ext_controller_button_x),
					context.getString(R.string.settings_ext_controller_button_y),
					context.getString(R.string.settings_ext_controller_button_l),
					context.getString(R.string.settings_ext_controller_button_r),
					context.getString(R.string.settings_ext_controller_button_select),
					context.getString(R.string.settings_ext_controller_button_start),
					context.getString(R.string.settings_ext_controller_button_up),
					context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_up)
							+ "+" + context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_right)
							+ "+" + context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_down)
							+ "+" + context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_left)
							+ "+" + context.getString(R.string.settings_ext_controller_button_up) };
			break;
		case "NDS":
			buttonNames = new String[] {
					context.getString(R.string.settings_ext_controller_button_a),
					context.getString(R.string.settings_ext_controller_button_b),
					context.getString(R.string.settings_ext_controller_button_x),
					context.getString(R.string.settings_ext_controller_button_y),
					context.getString(R.string.settings_ext_controller_button_l),
					context.getString(R.string.settings_ext_controller_button_r),
					context.getString(R.string.settings_ext_controller_button_select),
					context.getString(R.string.settings_ext_controller_button_start),
					context.getString(R.string.settings_ext_controller_button_up),
					context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_up)
							+ "+" + context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_right)
							+ "+" + context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_down)
							+ "+" + context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_left)
							+ "+" + context.getString(R.string.settings_ext_controller_button_up) };
			break;
		case "N64":
			buttonNames = new String[] {
					context.getString(R.string.settings_ext_controller_button_a),
					context.getString(R.string.settings_ext_controller_button_b),
					context.getString(R.string.settings_ext_controller_button_c1),
					context.getString(R.string.settings_ext_controller_button_c2),
					context.getString(R.string.settings_ext_controller_button_c3),
					context.getString(R.string.settings_ext_controller_button_c4),
					context.getString(R.string.settings_ext_controller_button_l),
					context.getString(R.string.settings_ext_controller_button_r),
					context.getString(R.string.settings_ext_controller_button_trigger_z),
					context.getString(R.string.settings_ext_controller_button_start),
					context.getString(R.string.settings_ext_controller_button_up),
					context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_up)
							+ "+" + context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_right)
							+ "+" + context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_down)
							+ "+" + context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_left)
							+ "+" + context.getString(R.string.settings_ext_controller_button_up) };
			break;
		case "MD":
			buttonNames = new String[] {
					context.getString(R.string.settings_ext_controller_button_a),
					context.getString(R.string.settings_ext_controller_button_b),
					context.getString(R.string.settings_ext_controller_button_c),
					context.getString(R.string.settings_ext_controller_button_x),
					context.getString(R.string.settings_ext_controller_button_y),
					context.getString(R.string.settings_ext_controller_button_z),
					context.getString(R.string.settings_ext_controller_button_select),
					context.getString(R.string.settings_ext_controller_button_start),
					context.getString(R.string.settings_ext_controller_button_up),
					context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_up)
							+ "+" + context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_right)
							+ "+" + context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_down)
							+ "+" + context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_left)
							+ "+" + context.getString(R.string.settings_ext_controller_button_up) };
			break;
		case "PSX":
			buttonNames = new String[] {
					context.getString(R.string.settings_ext_controller_button_circle),
					context.getString(R.string.settings_ext_controller_button_cross),
					context.getString(R.string.settings_ext_controller_button_triangle),
					context.getString(R.string.settings_ext_controller_button_square),
					context.getString(R.string.settings_ext_controller_button_l1),
					context.getString(R.string.settings_ext_controller_button_r1),
					context.getString(R.string.settings_ext_controller_button_l2),
					context.getString(R.string.settings_ext_controller_button_r2),
					context.getString(R.string.settings_ext_controller_button_l3),
					context.getString(R.string.settings_ext_controller_button_r3),
					context.getString(R.string.settings_ext_controller_button_select),
					context.getString(R.string.settings_ext_controller_button_start),
					context.getString(R.string.settings_ext_controller_button_up),
					context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_up)
							+ "+" + context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_right)
							+ "+" + context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_down)
							+ "+" + context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_left)
							+ "+" + context.getString(R.string.settings_ext_controller_button_up) };
			break;
		case "PSP":
			buttonNames = new String[] {
					context.getString(R.string.settings_ext_controller_button_circle),
					context.getString(R.string.settings_ext_controller_button_cross),
					context.getString(R.string.settings_ext_controller_button_triangle),
					context.getString(R.string.settings_ext_controller_button_square),
					context.getString(R.string.settings_ext_controller_button_l1),
					context.getString(R.string.settings_ext_controller_button_r1),
					context.getString(R.string.settings_ext_controller_button_select),
					context.getString(R.string.settings_ext_controller_button_start),
					context.getString(R.string.settings_ext_controller_button_up),
					context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_up)
							+ "+" + context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_right)
							+ "+" + context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_down)
							+ "+" + context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_left)
							+ "+" + context.getString(R.string.settings_ext_controller_button_up) };
			break;
		default:
			buttonNames = new String[] {
					context.getString(R.string.settings_ext_controller_button_a),
					context.getString(R.string.settings_ext_controller_button_b),
					context.getString(R.string.settings_ext_controller_button_select),
					context.getString(R.string.settings_ext_controller_button_start),
					context.getString(R.string.settings_ext_controller_button_up),
					context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_up)
							+ "+" + context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_right)
							+ "+" + context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_down)
							+ "+" + context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_left)
							+ "+" + context.getString(R.string.settings_ext_controller_button_up) };
			break;
		}
		return buttonNames;
	}

	/**
	 * Mask i belongs to name i of getButtonNames; diagonal entries hold 0. NES ends with
	 * Integer.MIN_VALUE, the sign bit 0x80000000, so a check such as (state & mask) > 0 would be
	 * false for it; compare against zero with != instead.
	 */
	public int[] getButtonMasks() {
		int[] buttonMasks;
		// Only the NES and WSC arrays are as long as their getButtonNames arrays. For every other
		// console the masks stop before the four diagonal names, so a caller walking the names
		// must bound the index by this array's length. Each nonzero mask is a single bit, and the
		// GBC case holds the same values as the default.
		switch (console.name()) {
		case "NES":
			// Select is 8 and Start is 4, swapped against the name order. This is the same swap as
			// keys 3 and 2 for those columns in getButtonMap.
			int[] masksNes = { 1, 2, 8, 4, 0x10, 0x20, 0x40, 0x80, 0, 0, 0, 0,
					Integer.MIN_VALUE };
			buttonMasks = masksNes;
			break;
		case "SNES":
			int[] masksSnes = { 1, 2, 0x1000, 0x2000, 0x4000, 0x8000, 8, 4,
					0x10, 0x20, 0x40, 0x80 };
			buttonMasks = masksSnes;
			break;
		case "WSC":
			int[] masksWsc = { 1, 2, 4, 0x10, 0x80, 0x20, 0x40, 0, 0, 0, 0, 0x100, 0x200,
					0x400, 0x800 };
			buttonMasks = masksWsc;
			break;
		case "GBC":
			int[] masksGbc = { 1, 2, 8, 4, 0x10, 0x20, 0x40, 0x80 };
			buttonMasks = masksGbc;
			break;
		case "GBA":
			int[] masksGba = { 1, 2, 0x4000, 0x8000, 8, 4, 0x10, 0x20, 0x40,
					0x80 };
			buttonMasks = masksGba;
			break;
		case "MD":
			// C and Z take bits 16 and 17 (0x10000, 0x20000), above the 0x1000 and 0x2000 used for
			// X and Y. In the same order, the MD button map has keys 24, 12, 13 and 25.
			int[] masksMd = { 1, 2, 0x10000, 0x1000, 0x2000, 0x20000, 8, 4,
					0x10, 0x20, 0x40, 0x80 };
			buttonMasks = masksMd;
			break;
		case "PSX":
			// L2, R2, L3 and R3 occupy bits 18 to 21 (0x40000 to 0x200000), after L1 and R1 at
			// bits 14 and 15.
			int[] masksPsx = { 1, 2, 0x1000, 0x2000, 0x4000, 0x8000, 0x40000,
					0x80000, 0x100000, 0x200000, 8, 4, 0x10, 0x20, 0x40, 0x80 };
			buttonMasks = masksPsx;
			break;
		case "NDS":
			int[] masksNDS = { 1, 2, 0x1000, 0x2000, 0x4000, 0x8000, 8, 4,
					0x10, 0x20, 0x40, 0x80 };
			buttonMasks = masksNDS;
			break;
		case "N64":
			// N64 has no Select name, so its tenth mask, 4, belongs to Start. The four C buttons
			// take bits 8 to 11 and the Z trigger takes bit 18.
			int[] masksN64 = { 1, 2, 0x100, 0x200, 0x400, 0x800, 0x4000,
					0x8000, 0x40000, 4, 0x10, 0x20, 0x40, 0x80 };
			buttonMasks = masksN64;
			break;
		case "PSP":
			int[] masksPsp = { 1, 2, 0x1000, 0x2000, 0x4000, 0x8000, 8, 4,
					0x10, 0x20, 0x40, 0x80 };
			buttonMasks = masksPsp;
			break;
		default:
			int[] defaultMasks = { 1, 2, 8, 4, 0x10, 0x20, 0x40, 0x80 };
			buttonMasks = defaultMasks;
			break;
		}
		return buttonMasks;
	}

	public String[] getControllerFields() {
		String[] fields;
		// Column 0 is the literal "ID" and every other label comes from string resources. Each
		// array's length equals the getMappedKey offset plus that console's table length; for
		// example, NES has 3 leading columns plus 16 keys, 19 entries. Every console ends with the
		// same seven columns, from menu to macro.
		switch (console.name()) {
		case "PSX":
			String[] fieldsPsx = {
					"ID",
					context.getString(R.string.settings_ext_controller_name),
					context.getString(R.string.settings_ext_controller_player),
					context.getString(R.string.settings_ext_controller_button_circle),
					context.getString(R.string.settings_ext_controller_button_cross),
					context.getString(R.string.settings_ext_controller_button_triangle),
					context.getString(R.string.settings_ext_controller_button_square),
					context.getString(R.string.settings_ext_controller_button_l1),
					context.getString(R.string.settings_ext_controller_button_r1),
					context.getString(R.string.settings_ext_controller_button_l2),
					context.getString(R.string.settings_ext_controller_button_r2),
					context.getString(R.string.settings_ext_controller_button_l3),
					context.getString(R.string.settings_ext_controller_button_r3),
					context.getString(R.string.settings_ext_controller_button_select),
					context.getString(R.string.settings_ext_controller_button_start),
					context.getString(R.string.settings_ext_controller_button_up),
					context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_anlog_l),
					context.getString(R.string.settings_ext_controller_button_anlog_r),
					context.getString(R.string.settings_ext_controller_button_menu),
					context.getString(R.string.settings_ext_controller_button_screen_shot),
					context.getString(R.string.settings_ext_controller_button_save),
					context.getString(R.string.settings_ext_controller_button_load),
					context.getString(R.string.settings_ext_controller_button_play_speedy),
					context.getString(R.string.settings_ext_controller_button_play_back),
					context.getString(R.string.settings_ext_controller_button_macro) };
			fields = fieldsPsx;
			break;
		case "NES":
			String[] fieldsNes = {
					"ID",
					context.getString(R.string.settings_ext_controller_name),
					context.getString(R.string.settings_ext_controller_player),
					context.getString(R.string.settings_ext_controller_button_a),
					context.getString(R.string.settings_ext_controller_button_b),
					context.getString(R.string.settings_ext_controller_button_select),
					context.getString(R.string.settings_ext_controller_button_start),
					context.getString(R.string.settings_ext_controller_button_up),
					context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_mic),
					context.getString(R.string.settings_ext_controller_button_menu),
					context.getString(R.string.settings_ext_controller_button_screen_shot),
					context.getString(R.string.settings_ext_controller_button_save),
					context.getString(R.string.settings_ext_controller_button_load),
					context.getString(R.string.settings_ext_controller_button_play_speedy),
					context.getString(R.string.settings_ext_controller_button_play_back),
					context.getString(R.string.settings_ext_controller_button_macro) };
			fields = fieldsNes;
			break;
		case "WSC":
			String[] fieldsWsc = {
					"ID",
					context.getString(R.string.settings_ext_controller_name),
					context.getString(R.string.settings_ext_controller_button_a),
					context.getString(R.string.settings_ext_controller_button_b),
					context.getString(R.string.settings_ext_controller_button_start),
					context.getString(R.string.settings_ext_controller_button_x1),
					context.getString(R.string.settings_ext_controller_button_x2),
					context.getString(R.string.settings_ext_controller_button_x3),
					context.getString(R.string.settings_ext_controller_button_x4),
					context.getString(R.string.settings_ext_controller_button_y1),
					context.getString(R.string.settings_ext_controller_button_y2),
					context.getString(R.string.settings_ext_controller_button_y3),
					context.getString(R.string.settings_ext_controller_button_y4),
					context.getString(R.string.settings_ext_controller_button_menu),
					context.getString(R.string.settings_ext_controller_button_screen_shot),
					context.getString(R.string.settings_ext_controller_button_save),
					context.getString(R.string.settings_ext_controller_button_load),
					context.getString(R.string.settings_ext_controller_button_play_speedy),
					context.getString(R.string.settings_ext_controller_button_play_back),
					context.getString(R.string.settings_ext_controller_button_macro) };
			fields = fieldsWsc;
			break;
		case "GBC":
			String[] fieldsGbc = {
					"ID",
					context.getString(R.string.settings_ext_controller_name),
					context.getString(R.string.settings_ext_controller_button_a),
					context.getString(R.string.settings_ext_controller_button_b),
					context.getString(R.string.settings_ext_controller_button_select),
					context.getString(R.string.settings_ext_controller_button_start),
					context.getString(R.string.settings_ext_controller_button_up),
					context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_menu),
					context.getString(R.string.settings_ext_controller_button_screen_shot),
					context.getString(R.string.settings_ext_controller_button_save),
					context.getString(R.string.settings_ext_controller_button_load),
					context.getString(R.string.settings_ext_controller_button_play_speedy),
					context.getString(R.string.settings_ext_controller_button_play_back),
					context.getString(R.string.settings_ext_controller_button_macro) };
			fields = fieldsGbc;
			break;
		case "GBA":
			String[] fieldsGba = {
					"ID",
					context.getString(R.string.settings_ext_controller_name),
					context.getString(R.string.settings_ext_controller_button_a),
					context.getString(R.string.settings_ext_controller_button_b),
					context.getString(R.string.settings_ext_controller_button_l),
					context.getString(R.string.settings_ext_controller_button_r),
					context.getString(R.string.settings_ext_controller_button_select),
					context.getString(R.string.settings_ext_controller_button_start),
					context.getString(R.string.settings_ext_controller_button_up),
					context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_menu),
					context.getString(R.string.settings_ext_controller_button_screen_shot),
					context.getString(R.string.settings_ext_controller_button_save),
					context.getString(R.string.settings_ext_controller_button_load),
					context.getString(R.string.settings_ext_controller_button_play_speedy),
					context.getString(R.string.settings_ext_controller_button_play_back),
					context.getString(R.string.settings_ext_controller_button_macro) };
			fields = fieldsGba;
			break;
		case "MD":
			String[] fieldsMd = {
					"ID",
					context.getString(R.string.settings_ext_controller_name),
					context.getString(R.string.settings_ext_controller_player),
					context.getString(R.string.settings_ext_controller_button_a),
					context.getString(R.string.settings_ext_controller_button_b),
					context.getString(R.string.settings_ext_controller_button_c),
					context.getString(R.string.settings_ext_controller_button_x),
					context.getString(R.string.settings_ext_controller_button_y),
					context.getString(R.string.settings_ext_controller_button_z),
					context.getString(R.string.settings_ext_controller_button_select),
					context.getString(R.string.settings_ext_controller_button_start),
					context.getString(R.string.settings_ext_controller_button_up),
					context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_menu),
					context.getString(R.string.settings_ext_controller_button_screen_shot),
					context.getString(R.string.settings_ext_controller_button_save),
					context.getString(R.string.settings_ext_controller_button_load),
					context.getString(R.string.settings_ext_controller_button_play_speedy),
					context.getString(R.string.settings_ext_controller_button_play_back),
					context.getString(R.string.settings_ext_controller_button_macro) };
			fields = fieldsMd;
			break;
		case "SNES":
			String[] fieldsSnes = {
					"ID",
					context.getString(R.string.settings_ext_controller_name),
					context.getString(R.string.settings_ext_controller_player),
					context.getString(R.string.settings_ext_controller_button_a),
					context.getString(R.string.settings_ext_controller_button_b),
					context.getString(R.string.settings_ext_controller_button_x),
					context.getString(R.string.settings_ext_controller_button_y),
					context.getString(R.string.settings_ext_controller_button_l),
					context.getString(R.string.settings_ext_controller_button_r),
					context.getString(R.string.settings_ext_controller_button_select),
					context.getString(R.string.settings_ext_controller_button_start),
					context.getString(R.string.settings_ext_controller_button_up),
					context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_menu),
					context.getString(R.string.settings_ext_controller_button_screen_shot),
					context.getString(R.string.settings_ext_controller_button_save),
					context.getString(R.string.settings_ext_controller_button_load),
					context.getString(R.string.settings_ext_controller_button_play_speedy),
					context.getString(R.string.settings_ext_controller_button_play_back),
					context.getString(R.string.settings_ext_controller_button_macro) };
			fields = fieldsSnes;
			break;
		case "N64":
			String[] fieldsN64 = {
					"ID",
					context.getString(R.string.settings_ext_controller_name),
					context.getString(R.string.settings_ext_controller_player),
					context.getString(R.string.settings_ext_controller_button_a),
					context.getString(R.string.settings_ext_controller_button_b),
					context.getString(R.string.settings_ext_controller_button_c1),
					context.getString(R.string.settings_ext_controller_button_c2),
					context.getString(R.string.settings_ext_controller_button_c3),
					context.getString(R.string.settings_ext_controller_button_c4),
					context.getString(R.string.settings_ext_controller_button_l),
					context.getString(R.string.settings_ext_controller_button_r),
					context.getString(R.string.settings_ext_controller_button_trigger_z),
					context.getString(R.string.settings_ext_controller_button_start),
					context.getString(R.string.settings_ext_controller_button_up),
					context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_anlog_n64),
					context.getString(R.string.settings_ext_controller_button_menu),
					context.getString(R.string.settings_ext_controller_button_screen_shot),
					context.getString(R.string.settings_ext_controller_button_save),
					context.getString(R.string.settings_ext_controller_button_load),
					context.getString(R.string.settings_ext_controller_button_play_speedy),
					context.getString(R.string.settings_ext_controller_button_play_back),
					context.getString(R.string.settings_ext_controller_button_macro) };
			fields = fieldsN64;
			break;
		case "NDS":
			// NDS, like GBA, GBC, WSC and PSP, has no player column, which is why getMappedKey
			// subtracts 2 for it and hasPlayerSelect returns false.
			String[] fieldsNDS = {
					"ID",
					context.getString(R.string.settings_ext_controller_name),
					context.getString(R.string.settings_ext_controller_button_a),
					context.getString(R.string.settings_ext_controller_button_b),
					context.getString(R.string.settings_ext_controller_button_x),
					context.getString(R.string.settings_ext_controller_button_y),
					context.getString(R.string.settings_ext_controller_button_l),
					context.getString(R.string.settings_ext_controller_button_r),
					context.getString(R.string.settings_ext_controller_button_select),
					context.getString(R.string.settings_ext_controller_button_start),
					context.getString(R.string.settings_ext_controller_button_up),
					context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_menu),
					context.getString(R.string.settings_ext_controller_button_screen_shot),
					context.getString(R.string.settings_ext_controller_button_save),
					context.getString(R.string.settings_ext_controller_button_load),
					context.getString(R.string.settings_ext_controller_button_play_speedy),
					context.getString(R.string.settings_ext_controller_button_play_back),
					context.getString(R.string.settings_ext_controller_button_macro) };
			fields = fieldsNDS;
			break;
		case "PSP":
			String[] fieldsPsp = {
					"ID",
					context.getString(R.string.settings_ext_controller_name),
					context.getString(R.string.settings_ext_controller_button_circle),
					context.getString(R.string.settings_ext_controller_button_cross),
					context.getString(R.string.settings_ext_controller_button_triangle),
					context.getString(R.string.settings_ext_controller_button_square),
					context.getString(R.string.settings_ext_controller_button_l1),
					context.getString(R.string.settings_ext_controller_button_r1),
					context.getString(R.string.settings_ext_controller_button_select),
					context.getString(R.string.settings_ext_controller_button_start),
					context.getString(R.string.settings_ext_controller_button_up),
					context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_anlog_l),
					context.getString(R.string.settings_ext_controller_button_menu),
					context.getString(R.string.settings_ext_controller_button_screen_shot),
					context.getString(R.string.settings_ext_controller_button_save),
					context.getString(R.string.settings_ext_controller_button_load),
					context.getString(R.string.settings_ext_controller_button_play_speedy),
					context.getString(R.string.settings_ext_controller_button_play_back),
					context.getString(R.string.settings_ext_controller_button_macro) };
			fields = fieldsPsp;
			break;
		default:
			String[] fieldsDefault = {
					"ID",
					context.getString(R.string.settings_ext_controller_name),
					context.getString(R.string.settings_ext_controller_player),
					context.getString(R.string.settings_ext_controller_button_a),
					context.getString(R.string.settings_ext_controller_button_b),
					context.getString(R.string.settings_ext_controller_button_select),
					context.getString(R.string.settings_ext_controller_button_start),
					context.getString(R.string.settings_ext_controller_button_up),
					context.getString(R.string.settings_ext_controller_button_down),
					context.getString(R.string.settings_ext_controller_button_left),
					context.getString(R.string.settings_ext_controller_button_right),
					context.getString(R.string.settings_ext_controller_button_menu),
					context.getString(R.string.settings_ext_controller_button_screen_shot),
					context.getString(R.string.settings_ext_controller_button_save),
					context.getString(R.string.settings_ext_controller_button_load),
					context.getString(R.string.settings_ext_controller_button_play_speedy),
					context.getString(R.string.settings_ext_controller_button_play_back),
					context.getString(R.string.settings_ext_controller_button_macro) };
			fields = fieldsDefault;
			break;
		}
		return fields;
	}

	/*
	 * Maps a column of the controller fields to a key index. The first two
	 * columns (ID, name) and, where present, the player column have no key.
	 */
	public int getMappedKey(int column) {
		int mapping;
		switch (console.name()) {
		// Each case returns -1 for columns left of the first button column, then indexes its table
		// by column minus that offset. There is no upper check, so a column at or past the
		// getControllerFields length throws ArrayIndexOutOfBoundsException. For PSX, column 3
		// (Circle) gives mappingPsx[0] = 0 and column 27 (macro) gives mappingPsx[24] = 39.
		case "WSC":
			if (column - 2 < 0) {
				return -1;
			}
			int[] mappingWsc = { 0, 1, 2, 4, 7, 5, 6, 8, 9, 10, 11, 23, 22,
					18, 19, 21, 20, 39 };
			mapping = mappingWsc[column - 2];
			break;
		case "NES":
			// NES column 11 is the mic column and maps to key 31. That key appears only in the NES
			// tables.
			if (column - 3 < 0) {
				return -1;
			}
			int[] mappingNes = { 0, 1, 3, 2, 4, 5, 6, 7, 31, 23, 22, 18, 19,
					21, 20, 39 };
			mapping = mappingNes[column - 3];
			break;
		case "GBA":
			if (column - 2 < 0) {
				return -1;
			}
			int[] mappingGba = { 0, 1, 14, 15, 3, 2, 4, 5, 6, 7, 23, 22, 18,
					19, 21, 20, 39 };
			mapping = mappingGba[column - 2];
			break;
		case "GBC":
			if (column - 2 < 0) {
				return -1;
			}
			int[] mappingGbc = { 0, 1, 3, 2, 4, 5, 6, 7, 23, 22, 18, 19, 21,
					20, 39 };
			mapping = mappingGbc[column - 2];
			break;
		case "SNES":
			if (column - 3 < 0) {
				return -1;
			}
			int[] mappingSnes = { 0, 1, 12, 13, 14, 15, 3, 2, 4, 5, 6, 7, 23,
					22, 18, 19, 21, 20, 39 };
			mapping = mappingSnes[column - 3];
			break;
		case "N64":
			if (column - 3 < 0) {
				return -1;
			}
			int[] mappingN64 = { 0, 1, 34, 35, 36, 37, 14, 15, 38, 2, 4, 5, 6,
					7, 32, 23, 22, 18, 19, 21, 20, 39 };
			mapping = mappingN64[column - 3];
			break;
		case "PSX":
			if (column - 3 < 0) {
				return -1;
			}
			int[] mappingPsx = { 0, 1, 12, 13, 14, 15, 26, 27, 29, 30, 3, 2,
					4, 5, 6, 7, 32, 33, 23, 22, 18, 19, 21, 20, 39 };
			mapping = mappingPsx[column - 3];
			break;
		case "PSP":
			if (column - 2 < 0) {
				return -1;
			}
			int[] mappingPsp = { 0, 1, 12, 13, 14, 15, 3, 2, 4, 5, 6, 7, 32,
					23, 22, 18, 19, 21, 20, 39 };
			mapping = mappingPsp[column - 2];
			break;
		case "NDS":
			if (column - 2 < 0) {
				return -1;
			}
			int[] mappingNds = { 0, 1, 12, 13, 14, 15, 3, 2, 4, 5, 6, 7, 23,
					22, 18, 19, 21, 20, 39 };
			mapping = mappingNds[column - 2];
			break;
		case "MD":
			if (column - 3 < 0) {
				return -1;
			}
			int[] mappingMd = { 0, 1, 24, 12, 13, 25, 3, 2, 4, 5, 6, 7, 23,
					22, 18, 19, 21, 20, 39 };
			mapping = mappingMd[column - 3];
			break;
		default:
			// The default serves PCE, whose fields come from the default branch of
			// getControllerFields and include a player column. That is why the offset here is 3,
			// where the GBC case uses 2.
			if (column - 3 < 0) {
				return -1;
			}
			int[] mappingDefault = { 0, 1, 3, 2, 4, 5, 6, 7, 23, 22, 18, 19,
					21, 20, 39 };
			mapping = mappingDefault[column - 3];
			break;
		}
		return mapping;
	}

	public String appendConsoleSuffix(String key) {
		String consoleKey;
		// The suffix is the code in lower case. For example, the key "layout" with SNES selected
		// becomes "layout_snes". Values stored under suffixed keys are separate per console, so
		// changing the console changes which value a caller reads.
		switch (console.name()) {
		case "GBC":
			consoleKey = key + "_gbc";
			break;
		case "GBA":
			consoleKey = key + "_gba";
			break;
		case "SNES":
			consoleKey = key + "_snes";
			break;
		case "PSX":
			consoleKey = key + "_psx";
			break;
		case "PCE":
			consoleKey = key + "_pce";
			break;
		case "MD":
			consoleKey = key + "_md";
			break;
		case "N64":
			consoleKey = key + "_n64";
			break;
		case "NDS":
			consoleKey = key + "_nds";
			break;
		case "PSP":
			consoleKey = key + "_psp";
			break;
		case "WSC":
			consoleKey = key + "_wsc";
			break;
		case "NES":
			consoleKey = key + "_nes";
			break;
		default:
			// A constant without a case gets the key back unchanged and so shares one unsuffixed
			// setting.
			consoleKey = key;
			break;
		}
		return consoleKey;
	}

	public int getButtonIcon(int keyIndex, boolean pressed) {
		int resourceId;
		String consoleName = console.name();
		// The key index uses the same numbering as getButtonMap. Only 0, 1, 12, 13, 14, 15 and 28
		// have their own icons; any other index yields the unpressed A drawable, whatever pressed
		// says. PSX and PSP share PlayStation-style art for 0, 1, 12, 13 and 28, but for 14 and 15
		// only PSX gets it.
		switch (keyIndex) {
		case 0:
			switch (consoleName) {
			case "PSX":
			case "PSP":
				resourceId = pressed ? R.drawable.input_btn_a_ps_o
						: R.drawable.input_btn_a_ps;
				break;
			default:
				resourceId = pressed ? R.drawable.input_btn_a_o
						: R.drawable.input_btn_a;
			}
			break;
		case 1:
			switch (consoleName) {
			case "PSX":
			case "PSP":
				resourceId = pressed ? R.drawable.input_btn_b_ps_o
						: R.drawable.input_btn_b_ps;
				break;
			default:
				resourceId = pressed ? R.drawable.input_btn_b_o
						: R.drawable.input_btn_b;
			}
			break;
		// Key 28 has a single drawable per style and ignores pressed.
		case 28:
			switch (consoleName) {
			case "PSX":
			case "PSP":
				resourceId = R.drawable.input_btn_ab_ps;
				break;
			default:
				resourceId = R.drawable.input_btn_ab;
			}
			break;
		case 12:
			switch (consoleName) {
			case "PSX":
			case "PSP":
				resourceId = pressed ? R.drawable.input_btn_x_ps_o
						: R.drawable.input_btn_x_ps;
				break;
			default:
				resourceId = pressed ? R.drawable.input_btn_x_o
						: R.drawable.input_btn_x;
			}
			break;
		case 13:
			switch (consoleName) {
			case "PSX":
			case "PSP":
				resourceId = pressed ? R.drawable.input_btn_y_ps_o
						: R.drawable.input_btn_y_ps;
				break;
			default:
				resourceId = pressed ? R.drawable.input_btn_y_o
						: R.drawable.input_btn_y;
			}
			break;
		case 14:
			if (consoleName.equals("PSX")) {
				resourceId = pressed ? R.drawable.input_btn_l_ps_o
						: R.drawable.input_btn_l_ps;
			} else {
				resourceId = pressed ? R.drawable.input_btn_l_o
						: R.drawable.input_btn_l;
			}
			break;
		case 15:
			if (consoleName.equals("PSX")) {
				resourceId = pressed ? R.drawable.input_btn_r_ps_o
						: R.drawable.input_btn_r_ps;
			} else {
				resourceId = pressed ? R.drawable.input_btn_r_o
						: R.drawable.input_btn_r;
			}
			break;
		default:
			resourceId = R.drawable.input_btn_a;
			break;
		}
		return resourceId;
	}

	/**
	 * Assigned by the constructor and by setConsole. Nearly every getter dereferences it without a
	 * null check.
	 */
	private ConsoleType console;
	/**
	 * Used for preference lookups, string resources and assets. The instance keeps whatever
	 * Context it was given for its whole lifetime.
	 */
	private Context context;

	public String getVirtualInputPrefsName() {
		String name;
		// Each console gets its own preferences file name, so virtual pad layouts are stored apart
		// per console.
		switch (this.console.name()) {
		case "GBC":
			name = "prefs_virtual_input_settings_gbc";
			break;
		case "PSX":
			name = "prefs_virtual_input_settings_psx";
			break;
		case "GBA":
			name = "prefs_virtual_input_settings_gba";
			break;
		case "PCE":
			name = "prefs_virtual_input_settings_pce";
			break;
		case "WSC":
			// The portrait flag is read from the default preferences on every call. The returned
			// name can therefore change when that checkbox flips, even with the console unchanged,
			// and the portrait and landscape WSC layouts live in separate files.
			SharedPreferences preference = PreferenceManager.
					getDefaultSharedPreferences(this.context);
			if (preference.getBoolean(
					"key_checkbox_core_enable_portrait_mode_wsc", false)) {
				name = "prefs_virtual_input_settings_portrait_wsc";
			} else {
				name = "prefs_virtual_input_settings_wsc";
			}
			break;
		case "SNES":
			name = "prefs_virtual_input_settings_snes";
			break;
		case "NDS":
			name = "prefs_virtual_input_settings_nds";
			break;
		case "NES":
			name = "prefs_virtual_input_settings_nes";
			break;
		case "MD":
			name = "prefs_virtual_input_settings_md";
			break;
		case "PSP":
			name = "prefs_virtual_input_settings_psp";
			break;
		case "N64":
			name = "prefs_virtual_input_settings_n64";
			break;
		default:
			name = "prefs_virtual_input_settings";
			break;
		}
		return name;
	}

	public int getUnitPreferencesXml() {
		int xmlId;
		// Every current constant has its own case, and the default reuses the SNES resource.
		switch (this.console.name()) {
		case "GBC":
			xmlId = R.xml.preference_unit_gbc;
			break;
		case "PSX":
			xmlId = R.xml.preference_unit_psx;
			break;
		case "GBA":
			xmlId = R.xml.preference_unit_gba;
			break;
		case "PCE":
			xmlId = R.xml.preference_unit_pce;
			break;
		case "WSC":
			xmlId = R.xml.preference_unit_wsc;
			break;
		case "SNES":
			xmlId = R.xml.preference_unit_snes;
			break;
		case "NDS":
			xmlId = R.xml.preference_unit_nds;
			break;
		case "NES":
			xmlId = R.xml.preference_unit_nes;
			break;
		case "MD":
			xmlId = R.xml.preference_unit_md;
			break;
		case "PSP":
			xmlId = R.xml.preference_unit_psp;
			break;
		case "N64":
			xmlId = R.xml.preference_unit_n64;
			break;
		default:
			xmlId = R.xml.preference_unit_snes;
			break;
		}
		return xmlId;
	}

	public int getLayoutPreferencesXml() {
		int xmlId;
		// The default again reuses the SNES resource, matching getUnitPreferencesXml.
		switch (this.console.name()) {
		case "GBC":
			xmlId = R.xml.preference_layout_gbc;
			break;
		case "PSX":
			xmlId = R.xml.preference_layout_psx;
			break;
		case "GBA":
			xmlId = R.xml.preference_layout_gba;
			break;
		case "PCE":
			xmlId = R.xml.preference_layout_pce;
			break;
		case "WSC":
			xmlId = R.xml.preference_layout_wsc;
			break;
		case "SNES":
			xmlId = R.xml.preference_layout_snes;
			break;
		case "NDS":
			xmlId = R.xml.preference_layout_nds;
			break;
		case "NES":
			xmlId = R.xml.preference_layout_nes;
			break;
		case "MD":
			xmlId = R.xml.preference_layout_md;
			break;
		case "PSP":
			xmlId = R.xml.preference_layout_psp;
			break;
		case "N64":
			xmlId = R.xml.preference_layout_n64;
			break;
		default:
			xmlId = R.xml.preference_layout_snes;
			break;
		}
		return xmlId;
	}

	public String getRomDirectoryKey() {
		String key;
		// Returns a preference key name, not a path. Each key embeds the console code, and
		// USER_ROM_DIRECTORY is the default for a constant without a case.
		switch (this.console.name()) {
		case "GBC":
			key = "USER_GBC_ROM_DIRECTORY";
			break;
		case "PSX":
			key = "USER_PSX_ROM_DIRECTORY";
			break;
		case "GBA":
			key = "USER_GBA_ROM_DIRECTORY";
			break;
		case "PCE":
			key = "USER_PCE_ROM_DIRECTORY";
			break;
		case "WSC":
			key = "USER_WSC_ROM_DIRECTORY";
			break;
		case "SNES":
			key = "USER_SNES_ROM_DIRECTORY";
			break;
		case "NDS":
			key = "USER_NDS_ROM_DIRECTORY";
			break;
		case "NES":
			key = "USER_NES_ROM_DIRECTORY";
			break;
		case "MD":
			key = "USER_MD_ROM_DIRECTORY";
			break;
		case "PSP":
			key = "USER_PSP_ROM_DIRECTORY";
			break;
		case "N64":
			key = "USER_N64_ROM_DIRECTORY";
			break;
		default:
			key = "USER_ROM_DIRECTORY";
			break;
		}
		return key;
	}

	public String getGameListModeKey() {
		String key;
		// Returns a preference key name built the same way as in getRomDirectoryKey, with
		// GAME_LIST_MODE as the code-less default.
		switch (this.console.name()) {
		case "GBC":
			key = "GAME_LIST_MODE_GBC";
			break;
		case "PSX":
			key = "GAME_LIST_MODE_PSX";
			break;
		case "GBA":
			key = "GAME_LIST_MODE_GBA";
			break;
		case "PCE":
			key = "GAME_LIST_MODE_PCE";
			break;
		case "WSC":
			key = "GAME_LIST_MODE_WSC";
			break;
		case "SNES":
			key = "GAME_LIST_MODE_SNES";
			break;
		case "NDS":
			key = "GAME_LIST_MODE_NDS";
			break;
		case "NES":
			key = "GAME_LIST_MODE_NES";
			break;
		case "MD":
			key = "GAME_LIST_MODE_MD";
			break;
		case "PSP":
			key = "GAME_LIST_MODE_PSP";
			break;
		case "N64":
			key = "GAME_LIST_MODE_N64";
			break;
		default:
			key = "GAME_LIST_MODE";
			break;
		}
		return key;
	}

	public int getCheatHelpMessageRes() {
		int cheatHelpMessageRes;
		// The chain tests codes one at a time through isCurrentConsole. GBC has no test of its own
		// and takes the final else, so the else resource belongs to GBC, not to a generic message.
		if (isCurrentConsole("WSC")) {
			cheatHelpMessageRes = R.string.action_cheat_help_message_wsc;
		} else if (isCurrentConsole("NES")) {
			cheatHelpMessageRes = R.string.action_cheat_help_message_nes;
		} else if (isCurrentConsole("SNES")) {
			cheatHelpMessageRes = R.string.action_cheat_help_message_snes;
		} else if (isCurrentConsole("GBA")) {
			cheatHelpMessageRes = R.string.action_cheat_help_message_gba;
		} else if (isCurrentConsole("PCE")) {
			cheatHelpMessageRes = R.string.action_cheat_help_message_pce;
		} else if (isCurrentConsole("MD")) {
			cheatHelpMessageRes = R.string.action_cheat_help_message_md;
		} else if (isCurrentConsole("PSX")) {
			cheatHelpMessageRes = R.string.action_cheat_help_message_psx;
		} else if (isCurrentConsole("N64")) {
			cheatHelpMessageRes = R.string.action_cheat_help_message_n64;
		} else if (isCurrentConsole("NDS")) {
			cheatHelpMessageRes = R.string.action_cheat_help_message_nds;
		} else if (isCurrentConsole("PSP")) {
			cheatHelpMessageRes = R.string.action_cheat_help_message_psp;
		} else {
			cheatHelpMessageRes = R.string.action_cheat_help_message_gbc;
		}
		return cheatHelpMessageRes;
	}

	public int getCheatCodeSampleRes() {
		int cheatCodeSampleRes;
		// Same chain as getCheatHelpMessageRes; GBC again reaches the final else.
		if (isCurrentConsole("WSC")) {
			cheatCodeSampleRes = R.string.action_cheat_code_sample_wsc;
		} else if (isCurrentConsole("NES")) {
			cheatCodeSampleRes = R.string.action_cheat_code_sample_nes;
		} else if (isCurrentConsole("SNES")) {
			cheatCodeSampleRes = R.string.action_cheat_code_sample_snes;
		} else if (isCurrentConsole("GBA")) {
			cheatCodeSampleRes = R.string.action_cheat_code_sample_gba;
		} else if (isCurrentConsole("PCE")) {
			cheatCodeSampleRes = R.string.action_cheat_code_sample_pce;
		} else if (isCurrentConsole("MD")) {
			cheatCodeSampleRes = R.string.action_cheat_code_sample_md;
		} else if (isCurrentConsole("PSX")) {
			cheatCodeSampleRes = R.string.action_cheat_code_sample_psx;
		} else if (isCurrentConsole("N64")) {
			cheatCodeSampleRes = R.string.action_cheat_code_sample_n64;
		} else if (isCurrentConsole("NDS")) {
			cheatCodeSampleRes = R.string.action_cheat_code_sample_nds;
		} else if (isCurrentConsole("PSP")) {
			cheatCodeSampleRes = R.string.action_cheat_code_sample_psp;
		} else {
			cheatCodeSampleRes = R.string.action_cheat_code_sample_gbc;
		}
		return cheatCodeSampleRes;
	}

	public void clearSaveDataPath() {
		// An empty string works as a reset because getSaveDataDirectory treats an empty value the
		// same as a missing key and falls back to the default folder.
		setSaveDataPath("");
	}

	public void setSaveDataPath(String path) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this.context);
		SharedPreferences.Editor editor = prefs.edit();
		// This is stored in the app's default preferences, not in prefsName. The path is saved as
		// given without checking it; getSaveDataDirectory later ignores it if it does not exist.
		editor.putString("key_settings_save_data_path", path);
		editor.apply();
	}

	public String getSaveDataDirectory(boolean rawPath) {
		SharedPreferences prefs;
		// Root of shared external storage. Both the fallback below and getTmpDirectory build under
		// it.
		String baseDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String saveDataPath = prefs.getString("key_settings_save_data_path",
				"");
		// An empty value and a path that no longer exists both fall back to the MatsuPlayer
		// folder. The test uses exists only, so a stored path that names a regular file is kept.
		if (saveDataPath.equals("")) {
			saveDataPath = baseDir + "/MatsuPlayer";
		} else {
			File selectSaveDataDir = new File(saveDataPath);
			if (!selectSaveDataDir.exists()) {
				saveDataPath = baseDir + "/MatsuPlayer";
			}

		}
		// With rawPath true, or a null console (setConsole(null) nulls the field before throwing),
		// the chosen base is returned with no per-console folder and no trailing slash added.
		if ((this.console == null) || (rawPath)) {
			return saveDataPath;
		}
		boolean isGBC = isCurrentConsole("GBC");
		// The starting value covers PSX, which has no test of its own. For example, an empty
		// stored path with SNES selected returns the external root followed by /MatsuPlayer/snes/.
		String directoryName = "psx";
		if (isGBC) {
			directoryName = "gbc";
		} else if (isCurrentConsole("WSC")) {
			directoryName = "wsc";
		} else if (isCurrentConsole("NES")) {
			directoryName = "nes";
		} else if (isCurrentConsole("SNES")) {
			directoryName = "snes";
		} else if (isCurrentConsole("GBA")) {
			directoryName = "gba";
		} else if (isCurrentConsole("PCE")) {
			directoryName = "pce";
		} else if (isCurrentConsole("MD")) {
			directoryName = "md";
		} else if (isCurrentConsole("N64")) {
			directoryName = "n64";
		} else if (isCurrentConsole("NDS")) {
			directoryName = "nds";
		} else if (isCurrentConsole("PSP")) {
			directoryName = "psp";
		}
		return saveDataPath + "/" + directoryName + "/";
	}

	public String getBoxArtQuery() {
		String query;
		// Words are joined by '+', which is a space in form-encoded text, and each query ends in
		// '+' so appended text follows as another word. GBA has no test and takes the final else.
		if (isCurrentConsole("GBC")) {
			query = "GameBoy+box+art+";
		} else if (isCurrentConsole("WSC")) {
			query = "WonderSwan+box+art+";
		} else if (isCurrentConsole("NES")) {
			query = "NES+box+art+";
		} else if (isCurrentConsole("SNES")) {
			query = "SNES+box+art+";
		} else if (isCurrentConsole("PCE")) {
			query = "PCE+box+art+";
		} else if (isCurrentConsole("MD")) {
			query = "MEGA+DRIVE+box+art+";
		} else if (isCurrentConsole("PSX")) {
			query = "PS1+box+art+";
		} else if (isCurrentConsole("N64")) {
			query = "Nintendo64+box+art+";
		} else if (isCurrentConsole("NDS")) {
			query = "NintendoDS+box+art+";
		} else if (isCurrentConsole("PSP")) {
			query = "PSP+box+art+";
		} else {
			query = "Game+Boy+Advance+box+art+";
		}
		return query;
	}

	public boolean isRomFileSupported(String path, boolean validateRom) {
		// The extension test ignores case, so GAME.ISO and game.iso both pass. The same extension
		// can be accepted for several consoles: cue for PCE and PSX, bin for MD and PSX, and iso
		// and pbp for PSX and PSP.
		String ext = FileUtils.getExtension(path);
		boolean supported = false;
		String consoleCode = console.code;
		switch (consoleCode) {
		case "WSC": {
			supported = (ext.equalsIgnoreCase("ws"))
					|| (ext.equalsIgnoreCase("wsc"));
			break;
		}
		case "NES": {
			supported = (ext.equalsIgnoreCase("nes"))
					|| (ext.equalsIgnoreCase("unf"))
					|| (ext.equalsIgnoreCase("fds"));
			break;
		}
		case "SNES": {
			supported = (ext.equalsIgnoreCase("smc"))
					|| (ext.equalsIgnoreCase("sfc"));
			break;
		}
		case "GBA": {
			supported = ext.equalsIgnoreCase("gba");
			break;
		}
		case "GBC": {
			supported = (ext.equalsIgnoreCase("gb"))
					|| (ext.equalsIgnoreCase("gbc"));
			break;
		}
		case "PCE": {
			supported = (ext.equalsIgnoreCase("pce"))
					|| (ext.equalsIgnoreCase("cue"));
			break;
		}
		case "MD": {
			supported = (ext.equalsIgnoreCase("smd"))
					|| (ext.equalsIgnoreCase("gen"))
					|| (ext.equalsIgnoreCase("sms"))
					|| (ext.equalsIgnoreCase("gg"))
					|| (ext.equalsIgnoreCase("md"))
					|| (ext.equalsIgnoreCase("bin"));
			break;
		}
		case "PSX": {
			supported = (ext.equalsIgnoreCase("iso"))
					|| (ext.equalsIgnoreCase("cue"))
					|| (ext.equalsIgnoreCase("bin"))
					|| (ext.equalsIgnoreCase("mdf"))
					|| (ext.equalsIgnoreCase("pbp"))
					|| (ext.equalsIgnoreCase("toc"))
					|| (ext.equalsIgnoreCase("bin"))
					|| (ext.equalsIgnoreCase("mdf"))
					|| (ext.equalsIgnoreCase("cbn"))
					|| (ext.equalsIgnoreCase("m3u"))
					|| (ext.equalsIgnoreCase("img"));
			// A failed extension check exits here, before the content check.
			if (!supported)
				break;
			if (validateRom) {
				// Only PSX goes beyond the extension, and only when validateRom is true.
				// detectSystem is called with the context first, then isRomValid decides from the
				// path, and its answer replaces the extension result.
				EmuDispatcher.detectSystem(context);
				supported = EmuDispatcher.isRomValid(path);
			}

			break;
		}
		case "N64": {
			supported = (ext.equalsIgnoreCase("n64"))
					|| (ext.equalsIgnoreCase("v64"))
					|| (ext.equalsIgnoreCase("z64"));
			break;
		}
		case "NDS": {
			supported = ext.equalsIgnoreCase("nds");
			break;
		}
		case "PSP": {
			supported = (ext.equalsIgnoreCase("iso"))
					|| (ext.equalsIgnoreCase("pbp"))
					|| (ext.equalsIgnoreCase("cso"));
			break;
		}
		default: {
			supported = false;
			break;
		}
		}
		return supported;
	}

	public int getMaxImageSize() {
		// Starts at 512, so any code without a case gets 512. PSX and N64 get 1024; GBA, NES, WSC
		// and GBC get 256.
		int size = 512;
		switch (this.console.code) {
		case "PSX":
			size = 1024;
			break;
		case "GBA":
			size = 256;
			break;
		case "SNES":
			size = 512;
			break;
		case "PCE":
			size = 512;
			break;
		case "NES":
			size = 256;
			break;
		case "MD":
			size = 512;
			break;
		case "N64":
			size = 1024;
			break;
		case "WSC":
			size = 256;
			break;
		case "NDS":
			size = 512;
			break;
		case "PSP":
			size = 512;
			break;
		case "GBC":
			size = 256;
		}
		return size;
	}

	/**
	 * The horizontal part of each console's screen aspect ratio, for example PSX 4 of 4:3 and NES
	 * 16 of 16:15; keep it in step with getAspectRatioHeight when changing one.
	 */
	public int getAspectRatioWidth() {
		int count;
		// For example, SNES gives 8:7, so a 896-pixel-high area is 896 * 8 / 7 = 1024 pixels wide.
		// GBC gives 10:9 and WSC gives 14:9.
		switch (this.console.code) {
		case "PSX":
			count = 4;
			break;
		case "GBA":
			count = 3;
			break;
		case "SNES":
			count = 8;
			break;
		case "PCE":
			count = 4;
			break;
		case "NES":
			count = 16;
			break;
		case "MD":
			count = 4;
			break;
		case "N64":
			count = 4;
			break;
		case "WSC":
			count = 14;
			break;
		case "NDS":
			count = 4;
			break;
		case "PSP":
			count = 16;
			break;
		case "GBC":
			count = 10;
			break;
		default:
			count = 4;
		}
		return count;
	}

	/**
	 * See getAspectRatioWidth; the default here, 3, matches the default 4 there, giving 4:3.
	 */
	public int getAspectRatioHeight() {
		int count;
		// This pairs with the width to give GBA 3:2, PSP 16:9, GBC 10:9 and WSC 14:9. Every case
		// and the default are positive, so dividing by either value never divides by zero.
		switch (this.console.code) {
		case "PSX":
			count = 3;
			break;
		case "GBA":
			count = 2;
			break;
		case "SNES":
			count = 7;
			break;
		case "PCE":
			count = 3;
			break;
		case "NES":
			count = 15;
			break;
		case "MD":
			count = 3;
			break;
		case "N64":
			count = 3;
			break;
		case "WSC":
			count = 9;
			break;
		case "NDS":
			count = 3;
			break;
		case "PSP":
			count = 9;
			break;
		case "GBC":
			count = 9;
			break;
		default:
			count = 3;
		}
		return count;
	}

	public String getTmpDirectory() {
		// Unlike getSaveDataDirectory, this ignores the saved data path and always builds under
		// the external root's MatsuPlayer folder; for GBA it gives root + /MatsuPlayer/gba/tmp/.
		// The return after the switch covers any code without a case and repeats the PSX path.
		String baseDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/MatsuPlayer/";
		switch (this.console.code) {
		case "PSX":
			return baseDir + "psx/tmp/";
		case "GBA":
			return baseDir + "gba/tmp/";
		case "SNES":
			return baseDir + "snes/tmp/";
		case "GBC":
			return baseDir + "gbc/tmp/";
		case "PCE":
			return baseDir + "pce/tmp/";
		case "MD":
			return baseDir + "md/tmp/";
		case "N64":
			return baseDir + "n64/tmp/";
		case "WSC":
			return baseDir + "wsc/tmp/";
		case "NES":
			return baseDir + "nes/tmp/";
		case "NDS":
			return baseDir + "nds/tmp/";
		case "PSP":
			return baseDir + "psp/tmp/";
		}
		return baseDir + "psx/tmp/";
	}

	public String getAuthorsFileUrl() {
		String fileUrl;
		if (isCurrentConsole("GBC")) {
			fileUrl = "file:///android_asset/authors/gbc.txt";
		} else if (isCurrentConsole("WSC")) {
			fileUrl = "file:///android_asset/authors/wsc.txt";
		} else if (isCurrentConsole("NES")) {
			fileUrl = "file:///android_asset/authors/nes.txt";
		} else if (isCurrentConsole("SNES")) {
			fileUrl = "file:///android_asset/authors/snes.txt";
		} else if (isCurrentConsole("PCE")) {
			fileUrl = "file:///android_asset/authors/pce.txt";
		} else if (isCurrentConsole("MD")) {
			fileUrl = "file:///android_asset/authors/md.txt";
		} else if (isCurrentConsole("PSX")) {
			fileUrl = "file:///android_asset/authors/psx.txt";
		} else if (isCurrentConsole("N64")) {
			fileUrl = "file:///android_asset/authors/n64.txt";
		} else if (isCurrentConsole("NDS")) {
			fileUrl = "file:///android_asset/authors/nds.txt";
		} else if (isCurrentConsole("PSP")) {
			fileUrl = "file:///android_asset/authors/psp.txt";
		} else {
			fileUrl = "file:///android_asset/authors/gba.txt";
		}
		return fileUrl;
	}

	public String getSupportedFileExtension() {
		String supportedFileExtension;
		// Returns display text from resources. That text is kept apart from the extension checks
		// hard-coded in isRomFileSupported, so changing one leaves the other as it was. A code
		// without a case gets the empty string.
		switch (this.console.code) {
		case "WSC":
			supportedFileExtension = this.context
					.getString(R.string.support_file_extension_wsc);
			break;
		case "NES":
			supportedFileExtension = this.context
					.getString(R.string.support_file_extension_nes);
			break;
		case "SNES":
			supportedFileExtension = this.context
					.getString(R.string.support_file_extension_snes);
			break;
		case "GBA":
			supportedFileExtension = this.context
					.getString(R.string.support_file_extension_gba);
			break;
		case "GBC":
			supportedFileExtension = this.context
					.getString(R.string.support_file_extension_gbc);
			break;
		case "PCE":
			supportedFileExtension = this.context
					.getString(R.string.support_file_extension_pce);
			break;
		case "MD":
			supportedFileExtension = this.context
					.getString(R.string.support_file_extension_md);
			break;
		case "PSX":
			supportedFileExtension = this.context
					.getString(R.string.support_file_extension_psx);
			break;
		case "N64":
			supportedFileExtension = this.context
					.getString(R.string.support_file_extension_n64);
			break;
		case "NDS":
			supportedFileExtension = this.context
					.getString(R.string.support_file_extension_nds);
			break;
		case "PSP":
			supportedFileExtension = this.context
					.getString(R.string.support_file_extension_psp);
			break;
		default:
			supportedFileExtension = "";
		}
		return supportedFileExtension;
	}

	public boolean setUpPspDirectories() {
		// The console is switched to PSP because getSaveDataDirectory(false) appends the current
		// console's folder, so the font and memstick paths below land under the psp folder.
		// setConsole also writes the preference, so the PSP choice is stored until the restore
		// below.
		ConsoleType currentConsole = this.console;
		setConsole(ConsoleType.PSP);

		// Targets are joined with no separator added, so the shaders target is getDataDirectory()
		// followed directly by shaders/.
		AdState state = new AdState(this.context);
		// The steps run in order and the first failure skips the rest; copies and folders made
		// before it stay in place. FileOutputStream replaces existing files, so each run
		// overwrites earlier copies of the same names.
		if (copyAssetDirectory("psp", state.getDataDirectory())) {
			if (copyAssetDirectory("shaders", state.getDataDirectory() + "shaders/")) {
				if (copyAssetDirectory("font", getSaveDataDirectory(false)
						+ "flash0/font/")) {
					// These calls only create the memstick folders, and each one also returns true
					// when its folder already exists.
					if (ensureDirectory(getSaveDataDirectory(false)
							+ "memstick/PSP/Cheats/")) {
						if (ensureDirectory(getSaveDataDirectory(false)
								+ "memstick/PSP/GAME/")) {
							if (ensureDirectory(getSaveDataDirectory(false)
									+ "memstick/PSP/SAVEDATA/")) {
								if (ensureDirectory(getSaveDataDirectory(false)
										+ "memstick/PSP/PAUTH/")) {
									if (ensureDirectory(getSaveDataDirectory(false)
											+ "memstick/PSP/SYSTEM/DUMP/")) {
										if (ensureDirectory(getSaveDataDirectory(false)
												+ "memstick/PSP/SYSTEM/CACHE/")){
											// The previous console is restored and persisted again
											// before reporting success.
											setConsole(currentConsole);
											return true;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Reached when any step fails. The previous console is restored and persisted again here
		// as well.
		setConsole(currentConsole);
		return false;
	}

	private boolean copyAssetDirectory(String assetRoot, String targetRoot) {
		// Creates the target first, then copies each name listed directly under assetRoot into
		// targetRoot + name. Every listed name is opened as a file, so the copy is one level deep.
		// targetRoot must end with a separator, because the name is appended without one.
		AssetManager assetManager = this.context.getAssets();
		boolean success = true;
		if (!ensureDirectory(targetRoot)) {
			return false;
		}
		try {
			String[] files;
			files = assetManager.list(assetRoot);
			// An exception on any file ends the loop and the method returns false. Files copied
			// before it stay, and later ones are skipped.
			for (String filename : files) {
				InputStream in = null;
				OutputStream out = null;
				try {
					in = assetManager.open(assetRoot + "/" + filename);
					out = new FileOutputStream(targetRoot + filename);
					Log.i(ConsoleSettings.TAG, "copy to " + targetRoot
							+ filename);
					copyStream(in, out);
					in.close();
					in = null;
					out.flush();
					out.close();
					out = null;
				} finally {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.flush();
						out.close();
					}
				}
			}
		} catch (IOException ex) {
			success = false;
			ex.printStackTrace();
		} catch (NullPointerException ex) {
			// A NullPointerException from the listing or copy is reported as failure instead of
			// propagating to the caller.
			success = false;
			ex.printStackTrace();
		}
		return success;
	}

	private boolean ensureDirectory(String path) {
		File testPath;
		try {
			// Returns true when anything already exists at path, directory or not. Otherwise
			// mkdirs also creates missing parents, and its result is returned; it is false when
			// creation failed.
			testPath = new File(path);
		} catch (SecurityException ex) {
			ex.printStackTrace();
			return false;
		}
		Log.d(TAG, "mkdir -> " + testPath.getAbsolutePath());
		if (testPath.exists()) {
			Log.d(TAG, "file is exists");
			return true;
		}
		boolean success = testPath.mkdirs();
		Log.d(TAG, "file mkdirs is " + success);
		return success;
	}

	private void copyStream(InputStream in, OutputStream out)
			throws IOException {
		// Copies in 1024-byte chunks until read returns -1. Writing only the count actually read
		// means a short final read adds no stale bytes from the buffer. Neither stream is flushed
		// or closed here; copyAssetDirectory does that.
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	public ConsoleSettings(Context context) {
		this.context = context;

		// Reads the same private file and key that setConsole writes. When nothing is stored yet,
		// the default MD selects MD; a stored value that matches no case selects PSX instead.
		// Nothing is written here, so the stored value stays as it was.
		SharedPreferences prefs = this.context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		String nameOfCurrentConsole = prefs.getString("NOW_SELECTED_CONSOLE",
				"MD");
		switch (nameOfCurrentConsole) {
		case "WSC":
			this.console = ConsoleType.WSC;
			break;
		case "NES":
			this.console = ConsoleType.NES;
			break;
		case "SNES":
			this.console = ConsoleType.SNES;
			break;
		case "GBA":
			this.console = ConsoleType.GBA;
			break;
		case "PCE":
			this.console = ConsoleType.PCE;
			break;
		case "MD":
			this.console = ConsoleType.MD;
			break;
		case "PSX":
			this.console = ConsoleType.PSX;
			break;
		case "GBC":
			this.console = ConsoleType.GBC;
			break;
		case "N64":
			this.console = ConsoleType.N64;
			break;
		case "NDS":
			this.console = ConsoleType.NDS;
			break;
		case "PSP":
			this.console = ConsoleType.PSP;
			break;
		default:
			this.console = ConsoleType.PSX;
		}
	}

	public static enum ConsoleType {
		/**
		 * Each constant's code equals its name. That is why some methods switch on name() and
		 * others on code with the same labels; giving one constant a different code would split
		 * those switches.
		 */
		GBC("GBC"), WSC("WSC"), NES("NES"), SNES("SNES"), MD("MD"), PCE("PCE"), GBA("GBA"), PSX("PSX"), N64("N64"), NDS(
				"NDS"), PSP("PSP");

		/**
		 * Private, yet ConsoleSettings reads it directly because a nested type shares private
		 * access with its enclosing class. It is the value persisted under NOW_SELECTED_CONSOLE.
		 */
		private String code;

		private ConsoleType(String code) {
			this.code = code;
		}
	}
}
