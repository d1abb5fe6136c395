/*
 * A dialog that lets the user browse the filesystem from a starting path and pick a file, or pick
 * a directory when extensions is "/". Each listing shows ".." first, then directory names prefixed
 * with "/" and, outside directory mode, the files that match, all sorted together without regard
 * to case. Choosing a file, or pressing OK in directory mode, passes a full path to the listener
 * and dismisses the dialog. currentPath is expected to end with "/", because names are appended to
 * it directly and going up depends on it.
 */
package com.cyderel.retrobox.files;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileBrowserDialog extends AlertDialog implements DialogInterface {

    public interface OnFileSelectedListener {
        void onFileSelected(String path);
    }

    Context context;
    ArrayAdapter<String> adapter;
    private OnFileSelectedListener listener;
    /**
     * Names are appended straight to this, so it has to end with "/"; e.g. "/sdcard/" plus
     * "game.iso".
     */
    private String currentPath = "";
    /**
     * Comma-separated extensions such as "iso,bin"; empty shows every file and "/" switches to
     * directory mode. It must not be null, since equals is called on it.
     */
    String extensions = "";
    boolean rootOnly = false;
    public FileBrowserDialog(Context context, OnFileSelectedListener listener, String path, String extensions) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.currentPath = path;
        this.extensions = extensions;

        if (this.extensions.equals("/"))
            this.rootOnly = true;

        buildUi();

    }

    private void buildUi() {

        LinearLayout vLayout = new LinearLayout(context);
        vLayout.setOrientation(LinearLayout.VERTICAL);
        setView(vLayout);

        ListView listView = new ListView(context);
        vLayout.addView(listView);
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        listDirectory(currentPath);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                String fileSelected = "" + ((TextView) view).getText().toString();

                // Row 0 is always "..". Going up from "/sdcard/roms/": dropping the trailing slash
                // gives "/sdcard/roms", cutting at the last "/" and adding one back gives
                // "/sdcard/". At "/" (length 1) nothing happens.
                if (position == 0) { //..(one dir up)
                    if (currentPath.length() > 1) {
                        currentPath = currentPath.substring(0, currentPath.length() - 1);
                        currentPath = currentPath.substring(0, currentPath.lastIndexOf("/")) + "/";
                        listDirectory(currentPath);
                        setTitle("[" + currentPath + "]");
                    }

                } else if (fileSelected.charAt(0) == '/') {
                    // e.g. "/sdcard/" and row "/roms" become "/sdcard/roms/".
                    currentPath = currentPath + fileSelected.substring(1) + "/";
                    listDirectory(currentPath);
                    setTitle("[" + currentPath + "]");
                } else {
                    String selectedFile = currentPath + fileSelected;
                    listener.onFileSelected(selectedFile);
                    dismiss();
                }
            }
        });
        setTitle("[" + currentPath + "]");

        // In file mode there is only a Cancel button, placed in the positive slot with no
        // listener, so it just closes the dialog. In directory mode OK returns the directory now
        // shown.
        if (!rootOnly) {
            this.setButton(BUTTON_POSITIVE, context.getText(android.R.string.cancel), (OnClickListener) null);
        } else {
            this.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onFileSelected(currentPath);
                    dismiss();
                }
            });
            this.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener) null);
        }

    }

    private void listDirectory(String currentPath) {
        // Directory Sort algorithm.  Sorts by name
        Comparator<String> comparator = new Comparator<String>() {
            public int compare(String name1, String name2) {
                return this.compareNames(name1, name2);
            }

            public int compareNames(String name1, String name2) {
                return name1.toUpperCase().compareTo(name2.toUpperCase());
            }

        };

        File dir = new File(currentPath);
        File[] files = null;
        try {
            // listFiles returns null when the path is not a readable directory, and then only ".."
            // is listed.
            files = dir.listFiles();
        } catch (Exception e) {
        }

        adapter.clear();
        adapter.add(new String(".."));
        if (files != null) {
            List<String> list = new ArrayList<String>();

            for (File file : files) {
                if (file.isDirectory()) {
                    list.add("/" + file.getName());
                } else if (!rootOnly) {
                    // Add file names to the list unless only directories are listed
                    if (extensions.length() == 0) {
                        list.add(file.getName());
                    } else {
                        boolean isMatchCurrentExtenstion = false;
                        // Each extension becomes the regex ".*\." plus that extension, matched
                        // against the whole name and case-sensitive, so "game.iso" matches "iso"
                        // but "GAME.ISO" does not; characters in an extension are read as regex
                        // syntax.
                        String[] exts = extensions.split(",");
                        for (int i = 0; i < exts.length; i++) {
                            String pattern = ".*\\." + exts[i];
                            if (file.getName().matches(pattern)) {
                                isMatchCurrentExtenstion = true;
                            }
                        }

                        if (isMatchCurrentExtenstion) {
                            list.add(file.getName());
                        }
                    }
                }
            }

            // Get the file and/or directory names and sort them
            String[] fileList = list.toArray(new String[0]);
            Arrays.sort(fileList, comparator);

            // Add the sorted directory and files to the list
            for (String name : fileList)
                adapter.add(new String(name));
        }

    }

}
