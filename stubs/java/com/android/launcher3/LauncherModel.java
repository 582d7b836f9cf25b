// Stands in for the launcher framework's model: the launchable apps less the host app's hidden packages.
package com.android.launcher3;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import app.lawnchair.LawnchairLauncher;
import app.lawnchair.LoginManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the activities with MAIN/LAUNCHER from the package manager, leaves out the packages of
 * the DataSource's hiddenPackageList() and binds the rest to the launcher on the main thread.
 */
public class LauncherModel {

    /** One launchable activity: its package and label. */
    public static final class AppItem {
        public final String packageName;
        public final String label;

        public AppItem(String packageName, String label) {
            this.packageName = packageName;
            this.label = label;
        }

        @Override
        public String toString() {
            return label + " (" + packageName + ")";
        }
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private List<AppItem> apps = Collections.emptyList();
    private boolean loaded;
    private WeakReference<LawnchairLauncher> callbacks = new WeakReference<>(null);

    LauncherModel(Context context) {
        this.context = context;
    }

    public void setCallbacks(LawnchairLauncher launcher) {
        callbacks = new WeakReference<>(launcher);
    }

    /** Drops the stored list; the next load reads it again. */
    public synchronized void clear() {
        apps = Collections.emptyList();
        loaded = false;
    }

    /** Binds the stored list, reading it first when there is none. */
    public void loadIfNeeded() {
        boolean isLoaded;
        synchronized (this) {
            isLoaded = loaded;
        }
        if (isLoaded) {
            bind();
        } else {
            forceReload();
        }
    }

    /** Reads the list again now and binds it. */
    public void forceReload() {
        List<AppItem> items = load();
        synchronized (this) {
            apps = items;
            loaded = true;
        }
        LoginManager app = LoginManager.instance();
        if (app != null) {
            app.setNeedReload(false);
        }
        bind();
    }

    public synchronized List<AppItem> getApps() {
        return new ArrayList<>(apps);
    }

    private List<AppItem> load() {
        PackageManager pm = context.getPackageManager();
        Intent launchable = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<String> hidden = new ArrayList<>();
        LoginManager.DataSource dataSource = LoginManager.getDataSource();
        if (dataSource != null) {
            hidden.addAll(dataSource.hiddenPackageList());
        }
        List<AppItem> items = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(launchable, 0)) {
            String packageName = info.activityInfo.packageName;
            if (!hidden.contains(packageName)) {
                items.add(new AppItem(packageName, String.valueOf(info.loadLabel(pm))));
            }
        }
        return items;
    }

    private void bind() {
        Runnable bind = () -> {
            LawnchairLauncher launcher = callbacks.get();
            if (launcher != null) {
                launcher.bindApps(getApps());
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bind.run();
        } else {
            mainHandler.post(bind);
        }
    }
}
