// Stands in for the launcher framework's process state: it holds the launcher model.
package com.android.launcher3;

import android.content.Context;

/** One state per application; a new application (as in each test) gets a new state. */
public class LauncherAppState {
    private static LauncherAppState sInstance;

    private final Context context;
    private final LauncherModel model;

    private LauncherAppState(Context context) {
        this.context = context;
        this.model = new LauncherModel(context);
    }

    public static synchronized LauncherAppState getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.context != app) {
            sInstance = new LauncherAppState(app);
        }
        return sInstance;
    }

    public LauncherModel getModel() {
        return model;
    }
}
