/*
 * A plain record for one list entry, whether a game file, a folder or an up entry, sorted by its
 * title without extension.
 */
package com.cyderel.retrobox.main;

import com.cyderel.retrobox.utility.FileUtils;

public class GameItem {
    public String coverPath;
    public String title;
    public String filePath;
    public String tag;
    public boolean isFolder;
    public boolean isUp;

    public GameItem() {
        coverPath = null;
        title = null;
        filePath = null;
        isFolder = false;
        isUp = false;
    }

    public String getSortName() {
        return FileUtils.removeExtension(title);
    }
}
