package com.briteto.p4bu.setting.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the storage list: a file, or a directory with the entries under it. Its size is
 * the file's size, or for a directory the total of its entries.
 */
public class StorageFileItem {
    private final String path;
    private long size;
    private final String time;
    private final boolean isDir;
    private boolean flag;
    private final int level;
    private final List<StorageFileItem> children;

    public StorageFileItem(String path, long size, String time, boolean isDir, boolean flag, int level,
                           List<StorageFileItem> children) {
        this.path = path;
        this.size = size;
        this.time = time;
        this.isDir = isDir;
        this.flag = flag;
        this.level = level;
        this.children = children == null ? new ArrayList<>() : children;
    }

    /**
     * The form with defaults: each set bit of {@code mask} takes the default of one argument
     * (bit 3 isDir false, bit 4 flag false, bit 5 level 0, bit 6 an empty children list).
     */
    public StorageFileItem(String path, long size, String time, boolean isDir, boolean flag, int level,
                           List<StorageFileItem> children, int mask, Object marker) {
        this(path, size, time, (mask & 8) == 0 && isDir, (mask & 16) == 0 && flag, (mask & 32) != 0 ? 0 : level,
                (mask & 64) != 0 ? null : children);
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getTime() {
        return time;
    }

    public boolean isDir() {
        return isDir;
    }

    /** Marked by the user, for cleaning. */
    public boolean getFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    /** The depth below its storage root: 0, 1 or 2. */
    public int getLevel() {
        return level;
    }

    public List<StorageFileItem> getChildren() {
        return children;
    }
}
