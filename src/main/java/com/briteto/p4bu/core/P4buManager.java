package com.briteto.p4bu.core;

/**
 * Tells the readers of PackageContentProvider about changes of the data it serves.
 */
public class P4buManager {

    /** The open info changed: observers of look.open.info read it again through getType. */
    public static void notifyOpenInfoChange() {
        P4buApplication.context.getContentResolver().notifyChange(PackageContentProvider.OPEN_INFO_URI, null);
    }
}
