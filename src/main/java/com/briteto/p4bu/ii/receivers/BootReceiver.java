/*
 * Runs start-up work on boot completion or after this app's package is replaced, unless control
 * has been released. The work logs a power-on record, starts DataService and checks storage, and
 * on boot also runs upgrade cleanup with the kernel boot id. On Android 14 and later, where the
 * channel supports ROM hooks, it compares the boot id with the cached one. When the boot has
 * changed on a provisioned device, it resets the package hook cache for a fixed list of system
 * packages on a background thread.
 */
package com.briteto.p4bu.ii.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import app.storage.StorageMonitor;
import app.storage.UpgradeCleanupManager;

import com.briteto.p4bu.appsetting.AppSetting;
import com.briteto.p4bu.common.utils.SystemUtils;
import com.briteto.p4bu.core.ChannelConfig;
import com.briteto.p4bu.core.P4buApplication;
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils;
import com.briteto.p4bu.ii.lib.utils.LogUtils;
import com.briteto.p4bu.ii.lib.utils.PrefsHelper;
import com.briteto.p4bu.ii.services.DataService;
import com.briteto.p4bu.log.uselog.DeviceUseType;
import com.briteto.p4bu.log.uselog.DeviceUseLogger;

import app.resources.StringIds;
import app.ui.util.ResourceUtils;

import java.io.BufferedReader;
import java.io.FileReader;

public class BootReceiver extends BroadcastReceiver {

    /**
     * Preference key for the last seen boot id, stored and read without encoding.
     */
    private static final String BOOT_ID_CACHE_KEY = "rom_hook_cache_boot_id";

    /**
     * Reads the first line of the kernel's per-boot random id, trimmed. Any read failure or an
     * empty file returns "", which callers treat as unavailable.
     */
    private String readBootId() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/sys/kernel/random/boot_id"))) {
            String value = reader.readLine();
            return value == null ? "" : value.trim();
        } catch (Exception e) {
            LogUtils.e("P4buBootReceiver", "readBootId failed, path=/proc/sys/kernel/random/boot_id, exception=" + e);
            return "";
        }
    }

    private boolean shouldResetPackageHookCache(Context context, String action) {
        // Package-replaced broadcasts never trigger a reset.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            LogUtils.w("P4buBootReceiver", "shouldResetPackageHookCache action=" + action
                    + ", shouldReset=false, reason=not boot completed");
            return false;
        }

        String currentBootId = readBootId();
        if (currentBootId.isEmpty()) {
            LogUtils.w("P4buBootReceiver", "shouldResetPackageHookCache action=" + action
                    + ", shouldReset=false, reason=boot id unavailable");
            return false;
        }

        String cachedBootId = PrefsHelper.getInstance().getStringNoEncode(BOOT_ID_CACHE_KEY, "");
        // A new boot needs an earlier cached id. On the first run the cache is "", so no reset
        // happens but the id is saved; the next boot with a different id counts as new. A second
        // call within the same boot sees the same id and returns false.
        boolean isNewBoot = !cachedBootId.isEmpty() && !currentBootId.equals(cachedBootId);

        // The cache is updated before the provisioning check, so a boot on an unprovisioned device
        // still records its id, and the next boot compares against that.
        if (!currentBootId.equals(cachedBootId)) {
            PrefsHelper.getInstance().putStringNoEncode(BOOT_ID_CACHE_KEY, currentBootId);
        }

        // bootCount is only logged (-1 when absent). deviceProvisioned defaults to 0, which blocks
        // the reset.
        int bootCount = Settings.Global.getInt(context.getContentResolver(), "boot_count", -1);
        int deviceProvisioned = Settings.Global.getInt(context.getContentResolver(), "device_provisioned", 0);
        boolean shouldReset = isNewBoot && deviceProvisioned == 1;

        LogUtils.w("P4buBootReceiver", "shouldResetPackageHookCache action=" + action
                + ", cachedBootId=" + cachedBootId
                + ", currentBootId=" + currentBootId
                + ", bootChanged=" + isNewBoot
                + ", bootCount=" + bootCount
                + ", deviceProvisioned=" + deviceProvisioned
                + ", shouldReset=" + shouldReset);
        return shouldReset;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        LogUtils.w("P4buBootReceiver", "onReceive action=" + action);

        // Only a boot clears the two reboot-tip flags, then falls through to the work shared with
        // package replacement.
        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
                AppSetting.setMiUIFirstLoginTipReboot(false);
                AppSetting.setNeedRebootTipDialog(false);
                // fall through
            case Intent.ACTION_MY_PACKAGE_REPLACED:
                // When control is released, the method returns before any logging, service start,
                // cleanup or hook reset.
                if (SystemUtils.isControlReleased()) {
                    LogUtils.d("P4buBootReceiver", "home收到广播 但是解除管控的 ");
                    return;
                }
                DeviceUseType deviceUseType = DeviceUseType.PowerOn;
                DeviceUseLogger.record(deviceUseType, "孩子设备开机了");
                DeviceUseLogger.recordDetail(deviceUseType, ResourceUtils.getAppString(StringIds.power_on_log_prefix) + ResourceUtils.getAppString(StringIds.power_on_log_suffix));
                DataService.start();

                if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                    // The boot id is read again here and may be "" if the read fails.
                    UpgradeCleanupManager.onBootCompleted(readBootId());
                }
                StorageMonitor.INSTANCE.checkStorage(true);

                String packagename = context.getPackageName();
                String currentVersionNamePackageName = ApplicationUtils.getInstance().getVersionNamePackageName(packagename);
                int sdkVersionInt = Build.VERSION.SDK_INT;

                LogUtils.w("P4buBootReceiver", "BuildConfig.FLAVORCLASS=app, installedVersionName="
                        + currentVersionNamePackageName + ", Build.VERSION.SDK_INT=" + sdkVersionInt);

                // UPSIDE_DOWN_CAKE is API 34.
                if (ChannelConfig.supportsRomHook && sdkVersionInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    boolean shouldReset = shouldResetPackageHookCache(context, action);
                    if (shouldReset) {
                        // The sleeps total 500 + 5 × 300 = 2000 ms, so they run off the receiver
                        // thread and onReceive returns at once. Any exception, including an
                        // interrupted sleep, skips the remaining packages; resets already done
                        // stay done.
                        new Thread(() -> {
                            try {
                                LogUtils.w("P4buBootReceiver", "resetPackageHookCache begin");
                                Thread.sleep(500);
                                P4buApplication.iMdmManager.resetPackageHookCache("com.android.systemui");

                                Thread.sleep(300);
                                P4buApplication.iMdmManager.resetPackageHookCache("com.android.settings");

                                Thread.sleep(300);
                                P4buApplication.iMdmManager.resetPackageHookCache("com.android.packageinstaller");

                                Thread.sleep(300);
                                P4buApplication.iMdmManager.resetPackageHookCache("com.android.permissioncontroller");

                                Thread.sleep(300);
                                P4buApplication.iMdmManager.resetPackageHookCache("com.google.android.permissioncontroller");

                                Thread.sleep(300);
                                P4buApplication.iMdmManager.resetPackageHookCache("com.android.vpndialogs");

                                LogUtils.w("P4buBootReceiver", "resetPackageHookCache end");
                            } catch (Exception e) {
                                LogUtils.e("P4buBootReceiver", "resetPackageHookCache exception = " + e);
                            }
                        }).start();
                    }
                }
        }
    }
}
