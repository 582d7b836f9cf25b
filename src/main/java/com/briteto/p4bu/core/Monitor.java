/*
 * Logs the app's package and process names at startup. Only when the package is the manager
 * package named in init does it run SettingsManager.baseInit for the current process. The process
 * name is found by scanning running processes for this pid.
 */
package com.briteto.p4bu.core;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.briteto.p4bu.ii.manager.SettingsManager;

public class Monitor {
    private static final String TAG = "Hook"+ Monitor.class.getSimpleName();

    /**
     * 获取当前运行的进程名字
     */
    private static String getProcessName(Context context) {
        // Matches running app processes by this pid. Returns an empty string when no entry matches
        // or the list is unavailable, and the package name when the lookup throws.
        int pid = android.os.Process.myPid();
        String processName = "";
        try {
            if (context != null) {
                ActivityManager manager = (ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE);
                if (manager != null && manager.getRunningAppProcesses() != null) {
                    for (ActivityManager.RunningAppProcessInfo process : manager
                            .getRunningAppProcesses()) {
                        if (process.pid == pid) {
                            processName = process.processName;
                            break;
                        }
                    }
                }
            }
            Log.d(TAG,"packageName = "+context.getPackageName()+",processName="+ processName);
        } catch (Exception ex) {
            processName = context.getPackageName();
            Log.e(TAG,"packageName ="+processName+ "processName error = "+ex);
        }
        return processName;
    }

    public static void init(Context context) {
        String packageName = "";

        try {
            packageName = context.getPackageName();
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
        // The process name is only logged. The baseInit decision below looks at the package alone,
        // so it runs in every process of that package.
        String processName=getProcessName(context);
        Log.d(TAG, "App start monitor init() packageName:" + packageName + ",processName ="+processName);
            if (packageName.equals("com.briteto.manager")) {
            // Any Throwable from baseInit, errors included, is caught and logged so that startup
            // continues.
            try {
                (new  SettingsManager()).baseInit(context);
                Log.e(TAG, "SettingsManager baseInit success");
            } catch (Throwable e) {
                Log.e(TAG, "SettingsManager baseInit throwable",e);
            }
        }
    }


}
