package app.storage;

import android.content.Context;

import com.briteto.p4bu.core.P4buApplication;
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils;
import com.briteto.p4bu.ii.lib.utils.LogUtils;
import com.briteto.p4bu.ii.lib.utils.PrefsHelper;

import java.io.File;

/**
 * After the app has been upgraded, the first boot deletes the app's own downloaded package,
 * which the update left in the app's apk directory.
 */
public final class UpgradeCleanupManager {
    private static final String TAG = "P4buUpgradeCleanup";
    static final String KEY_BOOT_ID = "upgrade_cleanup_boot_id";
    static final String KEY_VERSION = "upgrade_cleanup_version";

    private UpgradeCleanupManager() {
    }

    /** Runs once per boot id; an empty id (unknown) runs every time. */
    public static void onBootCompleted(String bootId) {
        PrefsHelper prefs = PrefsHelper.getInstance();
        if (!bootId.isEmpty() && bootId.equals(prefs.getString(KEY_BOOT_ID))) {
            LogUtils.d(TAG, "onBootCompleted already done for boot " + bootId);
            return;
        }
        prefs.putString(KEY_BOOT_ID, bootId);

        Context context = P4buApplication.context;
        String version = ApplicationUtils.getInstance().getVersionNamePackageName(context.getPackageName());
        String lastVersion = prefs.getString(KEY_VERSION);
        prefs.putString(KEY_VERSION, version);
        if (lastVersion.isEmpty() || lastVersion.equals(version)) {
            LogUtils.d(TAG, "onBootCompleted no upgrade, version=" + version);
            return;
        }
        File base = context.getExternalFilesDir(null) != null ? context.getExternalFilesDir(null) : context.getFilesDir();
        File apk = new File(new File(base, "apk"), context.getPackageName() + ".apk");
        boolean deleted = apk.exists() && apk.delete();
        LogUtils.w(TAG, "onBootCompleted upgraded " + lastVersion + " -> " + version + ", " + apk + " deleted=" + deleted);
    }
}
