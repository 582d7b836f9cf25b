package helper;

import com.briteto.p4bu.ii.lib.utils.LogUtils;
import com.briteto.p4bu.ii.lib.utils.PrefsHelper;

/**
 * Whether the device is waiting for a reboot that the user should be reminded of. A shutdown
 * clears it.
 */
public final class RebootTipManager {
    private static final String TAG = "P4buRebootTip";
    static final String KEY_REBOOT_PENDING = "reboot_tip_pending";

    private RebootTipManager() {
    }

    public static void setRebootPending(boolean pending) {
        LogUtils.d(TAG, "setRebootPending " + pending);
        PrefsHelper.getInstance().putBoolean(KEY_REBOOT_PENDING, pending);
    }

    public static boolean isRebootPending() {
        return PrefsHelper.getInstance().getBoolean(KEY_REBOOT_PENDING, false);
    }
}
