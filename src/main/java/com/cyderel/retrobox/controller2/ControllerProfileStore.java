/*
 * Keeps a list of controller profiles, each a name, an interval, a comma-separated button string
 * and an enabled flag, and persists them as text lines at the path given by
 * prefs.getControllerProfilePath(). load reads that file back through add, and each mutating
 * method (add, update, remove, setSelected) rewrites the whole file through save. getButtonCount
 * picks the first enabled profile and stores its index in selectedIndex. getInterval and
 * getKeyCode then read from that profile, and getKeyCode turns one of its button names into a mask
 * from ConsoleSettings.
 */
package com.cyderel.retrobox.controller2;

import android.content.Context;

import com.cyderel.retrobox.AdState;
import com.cyderel.retrobox.console.ConsoleSettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

/**
 * Profiles are kept as four parallel lists; index i in names, buttons, intervals and enabled describes
 * the same profile, so every change must touch all four together.
 */
public class ControllerProfileStore {
    public ArrayList<String> names;
    public ArrayList<String> buttons;
    public ArrayList<Integer> intervals;
    public ArrayList<Boolean> enabled;
    /**
     * Field delimiter in the saved file; a name or button string containing "@@" splits into more
     * than four fields, and load then skips that line.
     */
    private final String separator = "@@";

    private String filePath;
    private AdState prefs;
    private int selectedIndex;
    private Context context;

    public ControllerProfileStore(Context context) {
        this.context = context;
        prefs = new AdState(context);

        names = new ArrayList<>();
        buttons = new ArrayList<>();
        intervals = new ArrayList<>();
        enabled = new ArrayList<>();
        // -1 means no profile has been picked yet; only getButtonCount sets this afterwards.
        selectedIndex = -1;
    }
    public void load() {
        // The path is read again on each load and save rather than cached, and a null path means
        // nothing is read.
        filePath = prefs.getControllerProfilePath();
        if (filePath == null)
            return;

        File file = new File(filePath);
        if(!file.exists()){
            return;
        }
        try{
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line = null;
            // Each line: name@@interval@@buttons@@enabled
            while((line = reader.readLine()) != null) {
                String[] items = line.split(separator);
                // Lines with any other field count are skipped silently; a non-numeric interval
                // makes Integer.valueOf throw, which ends the whole load in the catch below.
                if (items.length == 4) {
                    int interval = Integer.valueOf(items[1]);
                    String buttons = items[2];
                    // Only the exact text "true" counts as enabled; any other value is read as
                    // false.
                    Boolean enabled = items[3].equals("true");
                    add(items[0], interval, buttons, enabled);
                }
            }
            reader.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void save() {
        filePath = prefs.getControllerProfilePath();
        if (filePath == null)
            return;
        try{
            File file = new File(filePath);
            // FileWriter truncates the file, so afterwards it holds just the current lists, one
            // line per profile, in the field order load expects.
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));

            for (int i = 0; i < names.size(); i++) {
                    String buttonNames = buttons.get(i);

                    writer.write(names.get(i) + separator + String.valueOf(intervals.get(i)) + separator + buttonNames + separator + String.valueOf(enabled.get(i)));
                    writer.newLine();
            }
            writer.flush();
            writer.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void remove(int index) {
        // names is removed first, so an out-of-range index throws before any of the four lists
        // changes.
        names.remove(index);
        intervals.remove(index);
        buttons.remove(index);
        enabled.remove(index);
        save();
    }
    /**
     * The profile at index takes the checked state and all others are cleared, so at most one
     * profile is enabled after this.
     */
    public void setSelected(int index, Boolean checked) {
        if (!checked) {
            enabled.set(index, checked);
        }

        // Example: with flags [true, false, false], setSelected(2, true) leaves [false, false,
        // true], and setSelected(2, false) leaves all three false.
        for (int i = 0; i < enabled.size(); i++) {
            if (i == index)
                enabled.set(i, checked);
            else
                enabled.set(i, false);
        }
        save();
    }
    public boolean add(String name, int interval, String buttonNames, Boolean setSelected) {
        names.add(name);
        intervals.add(interval);
        buttons.add(buttonNames);
        // The new profile goes at the end, so its index is the old size, and the list is saved at
        // once.
        enabled.add(setSelected);
        save();
        return true;
    }
    public boolean add(String name, int interval, String buttonNames) {
        names.add(name);
        intervals.add(interval);
        buttons.add(buttonNames);
        // Profiles added through this overload start disabled.
        enabled.add(false);
        save();
        return true;
    }
    public boolean update(String name, int interval, String buttonNames, Boolean setSelected, int index) {
        // index must already exist, because set replaces entries and does not grow the lists.
        names.set(index, name);
        intervals.set(index, interval);
        buttons.set(index, buttonNames);
        enabled.set(index, setSelected);
        save();
        return true;
    }

    /**
     * Also sets selectedIndex to the first enabled profile, which getInterval and getKeyCode rely on,
     * so call this before them.
     */
    public int getButtonCount() {
        if (buttons.size() == 0)
            return 0;

        // Reset so that a call with no enabled profile does not keep an earlier choice.
        selectedIndex = -1;
        for (int i = 0; i < buttons.size(); i++) {
            if (enabled.get(i)) {
                selectedIndex = i;
                break;
            }
        }
        if (selectedIndex < 0)
            return 0;
        // Counts comma-separated entries: "A,B+C" gives 2, and an empty string still gives 1.
        return buttons.get(selectedIndex).split(",").length;
    }

    public int getInterval() {
        if (buttons.size() == 0)
            return 0;
        // selectedIndex comes from the last getButtonCount, and profiles may have been removed
        // since, so it is checked against the current size.
        if (selectedIndex >= buttons.size())
            return 0;
        return intervals.get(selectedIndex);
    }

    public int getKeyCode(int index) {
        if (buttons.size() == 0)
            return -1;
        if (selectedIndex >= buttons.size())
            return -1;

        // index picks one comma-separated entry of the selected profile, counted the same way as
        // in getButtonCount.
        String[] buttonNames = buttons.get(selectedIndex).split(",");
        if (index >= buttonNames.length)
            return -1;

        ConsoleSettings settings = new ConsoleSettings(context);
        String[] btns = settings.getButtonNames();
        int[] masks = settings.getButtonMasks();
        String buttonName = buttonNames[index];
        // A combination such as "A+B" is mapped to both masks combined
        String[] buttonNameSplits = buttonName.split("\\+");
        if (buttonNameSplits.length == 1) {
            // A single name returns the mask at the same position in the ConsoleSettings name
            // list.
            for (int j = 0; j < btns.length; j++) {
                if (btns[j].equals(buttonName)) {
                    return masks[j];
                }
            }
        } else if (buttonNameSplits.length == 2) {
            // Example: for "A+B", where A has mask 1 and B has mask 2, this returns 3. If only one
            // name is found, the result holds just that mask, and if neither is found it is 0, not
            // -1.
            int result = 0;
            int matchCount = 0;
            for (int j = 0; j < btns.length; j++) {
                if (btns[j].equals(buttonNameSplits[0])) {
                    matchCount++;
                    result |= masks[j];
                }
                if (btns[j].equals(buttonNameSplits[1])) {
                    matchCount++;
                    result |= masks[j];
                }
                // Stops once both names are found; "A+A" reaches 2 on the same entry.
                if (matchCount == 2)
                    break;
            }
            return result;
        }
        // Reached for a single name with no match and for entries with more than two "+" parts.
        return -1;
    }
}
