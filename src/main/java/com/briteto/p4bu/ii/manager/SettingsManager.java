package com.briteto.p4bu.ii.manager;

import android.content.Context;

import com.briteto.p4bu.ii.lib.utils.LogUtils;

/**
 * The settings side of a process that runs inside the manager app: its base set-up gives the
 * shared log and settings helpers that process's context.
 */
public class SettingsManager {
    private static final String TAG = "P4buSettingsManager";

    private Context context;

    public void baseInit(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        LogUtils.init(this.context);
        LogUtils.d(TAG, "baseInit package=" + this.context.getPackageName());
    }

    public Context getContext() {
        return context;
    }
}
