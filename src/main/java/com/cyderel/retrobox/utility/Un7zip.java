package com.cyderel.retrobox.utility;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists and extracts the files of one 7z or RAR archive, set per thread with setArchiveFile
 * (the ROM scan and the file decoder may use it at once). 7z goes to commons-compress, RAR to junrar.
 */
public class Un7zip {
    public static boolean libraryLoaded = true;

    /**
     * Each thread has its own path and name list, so a second thread's setArchiveFile never shifts
     * the indices another thread is using.
     */
    private static final ThreadLocal<String> archive = new ThreadLocal<>();
    private static final ThreadLocal<List<String>> names = ThreadLocal.withInitial(ArrayList::new);

    public static boolean setArchiveFile(String path) {
        archive.set(path);
        try {
            names.set(scan(path, -1, null));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // The list is emptied on failure so the counts never describe an archive set earlier
            // on this thread.
            names.set(new ArrayList<>());
            return false;
        }
    }

    public static int getNumItems() {
        return names.get().size();
    }

    /** Path of the item inside the archive, with '/' separators. */
    public static String getItemName(int i) {
        return i >= 0 && i < getNumItems() ? names.get().get(i) : null;
    }

    /** Extension without the dot, or null when the name has none. */
    public static String getItemExtension(int i) {
        String name = getItemName(i);
        if (name == null) return null;
        name = new File(name).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(dot + 1);
    }

    /** Writes item i to destPath, creating its folders. */
    public static boolean extractItem(int i, String destPath) {
        try {
            // Each extraction rescans the archive from the start, and true means the scan reached
            // item i. The index matches getItemName only while the file is unchanged since
            // setArchiveFile.
            return i >= 0 && scan(archive.get(), i, destPath).size() > i;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Lists the archive's files (folders left out); the one at index, if any, is written to dest.
    private static List<String> scan(String path, int index, String dest) throws Exception {
        List<String> list = new ArrayList<>();
        byte[] magic = new byte[4];
        try (InputStream in = new FileInputStream(path)) {
            // Only the first 4 bytes pick the reader: "Rar!" goes to junrar, and anything else
            // goes to the 7z reader. That includes a file shorter than 4 bytes, whose unread bytes
            // stay zero.
            in.read(magic);
        }
        if (new String(magic, "ISO-8859-1").equals("Rar!")) {
            try (Archive rar = new Archive(new File(path))) {
                for (FileHeader h : rar) {
                    if (h.isDirectory()) continue;
                    // Folders are skipped before counting, so index counts files only, in the same
                    // order as the listed names.
                    if (list.size() == index) {
                        try (OutputStream out = create(dest)) {
                            rar.extractFile(h, out);
                        }
                    }
                    // RAR names may hold backslashes; they become '/' so both formats give the
                    // same form of name.
                    list.add(h.getFileName().replace('\\', '/'));
                }
            }
        } else {
            try (SevenZFile sz = SevenZFile.builder().setFile(path).get()) {
                for (SevenZArchiveEntry e : sz.getEntries()) {
                    if (e.isDirectory()) continue;
                    if (list.size() == index) {
                        try (InputStream in = sz.getInputStream(e); OutputStream out = create(dest)) {
                            in.transferTo(out);
                        }
                    }
                    list.add(e.getName());
                }
            }
        }
        return list;
    }

    private static OutputStream create(String dest) throws Exception {
        File file = new File(dest);
        file.getParentFile().mkdirs();
        return new FileOutputStream(file);
    }
}
