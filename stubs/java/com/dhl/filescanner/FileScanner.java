// Stand-in for com.dhl.filescanner (native FileScanner library, no Maven artifact): FindItem and a directory walk.
package com.dhl.filescanner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileScanner {

    /** One file found: its path, size in bytes and last change in seconds since the epoch. */
    public static class FindItem {
        public String path;
        public long size;
        public long modifyTime;

        public FindItem(String path, long size, long modifyTime) {
            this.path = path;
            this.size = size;
            this.modifyTime = modifyTime;
        }
    }

    /**
     * Walks {@code dir} and everything under it and returns the files whose extension is one of
     * {@code extensions} (case ignored); all files when {@code extensions} is null or empty.
     */
    public static List<FindItem> scan(String dir, String[] extensions) {
        List<FindItem> found = new ArrayList<>();
        walk(new File(dir), extensions, found);
        return found;
    }

    private static void walk(File file, String[] extensions, List<FindItem> found) {
        File[] children = file.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                walk(child, extensions, found);
            } else if (matches(child.getName(), extensions)) {
                found.add(new FindItem(child.getAbsolutePath(), child.length(), child.lastModified() / 1000));
            }
        }
    }

    private static boolean matches(String name, String[] extensions) {
        if (extensions == null || extensions.length == 0) {
            return true;
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        for (String e : extensions) {
            if (e.toLowerCase(Locale.ROOT).equals(ext)) {
                return true;
            }
        }
        return false;
    }
}
