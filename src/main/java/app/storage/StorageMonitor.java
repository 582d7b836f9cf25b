package app.storage;

import com.briteto.p4bu.core.P4buApplication;

import com.briteto.p4bu.appmanager.warn.AppManagerWarnModel;
import com.briteto.p4bu.appsetting.AppSetting;
import com.briteto.p4bu.common.utils.SystemUtils;
import com.briteto.p4bu.core.ChannelConfig;
import com.briteto.p4bu.ii.lib.utils.DeviceUtils;
import com.briteto.p4bu.ii.lib.utils.LogUtils;
import com.briteto.p4bu.app.managers.TimeTickMgr;
import com.briteto.p4bu.log.devicestate.DeviceStateModel;
import com.briteto.p4bu.log.uselog.DeviceUseLogger;
import com.briteto.p4bu.log.uselog.DeviceUseType;
import com.briteto.p4bu.setting.activity.StorageManagerActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;

import app.manager.AppManager;
import app.manager.WarnAction;

/**
 * 存储空间监控单例类
 */
public final class StorageMonitor {

    /** 单例持有类 */
    private static final class InstanceHolder {
        public static final InstanceHolder INSTANCE = new InstanceHolder();
        private static final StorageMonitor SHARED = new StorageMonitor();

        private InstanceHolder() {}

        public final StorageMonitor getInstance() {
            return SHARED;
        }
    }

    /** 伴生对象 */
    public static final Companion COMPANION = new Companion(null);

    /** 单例实例 */
    public static final StorageMonitor INSTANCE = InstanceHolder.INSTANCE.getInstance();

    /** 上次检查的时间戳 */
    private long lastCheckTime;

    /** 跳过下次检查的标志位 */
    private boolean skipNextCheck;

    /** 伴生对象 */
    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
        }
    }

    /**
     * 检查存储空间是否非常低
     * @param totalSpace 存储总容量
     * @param availableSpace 可用存储空间
     * @return true 如果空间非常低
     */
    public final boolean isStorageVeryLow(double totalSpace, double availableSpace) {
        // True when available space is below the clean setting or under 2% of the total. For
        // example, 1.2 of 64 is 1.9%. If the total is 0, the ratio is Infinity or NaN and fails
        // the test, so only the setting applies.
        return availableSpace < AppSetting.MemoryAlarmCleanSizeSetting.instance.getValue().floatValue() || availableSpace / totalSpace < 0.02d;
    }

    /**
     * 检查存储空间是否不足
     * @param totalSpace 存储总容量
     * @param availableSpace 可用存储空间
     * @return true 如果空间不足
     */
    public final boolean isStorageLow(double totalSpace, double availableSpace) {
        // Same rule with the tip setting and 6%. For example, 3.5 of 64 is 5.5%, which is low but
        // not very low unless the setting says otherwise.
        return availableSpace < AppSetting.MemoryAlarmTipSizeSetting.instance.getValue().floatValue() || availableSpace / totalSpace < 0.06d;
    }

    /**
     * 执行一次存储检查
     * 仅当 showAlarms 为 true 时才发出空间不足提示和设备异常警告
     * @param showAlarms 是否显示警告
     */
    public final void checkStorage(boolean showAlarms) {
        // 如果标记为跳过，重置标记并返回
        if (skipNextCheck) {
            // The skip flag is consumed by a single call, and lastCheckTime is not updated, so the
            // next timed tick checks again.
            skipNextCheck = false;
            return;
        }

        if ((ChannelConfig.isSchoolChannel || ChannelConfig.isCustomChannel ||
            ChannelConfig.isKidsChannel || ChannelConfig.enabled)
            && !SystemUtils.INSTANCE.isCheckDisabled()) {

            // On the general channel nothing is checked and lastCheckTime stays unchanged.
            if (!ChannelConfig.isGeneralChannel) {
                double[] deviceMemSize = DeviceUtils.getInternalMemorySize();
                double totalSpace = deviceMemSize[0];
                double availableSpace = deviceMemSize[1];

                double availableRatio;
                // The low branch is tried only when showAlarms is set, and it takes precedence.
                // Because 2% is below 6%, a very-low device usually logs MemoryAlarmTip here. The
                // very-low branch runs whatever showAlarms is, so it can still open
                // StorageManagerActivity.
                if (showAlarms && isStorageLow(totalSpace, availableSpace)) {
                    availableRatio = availableSpace / totalSpace;
                    LogUtils.e("P4buAppDataStorageManager", "checkStorage availableLess6 = " + availableSpace + " , " + availableRatio);
                    DeviceUseLogger.log(DeviceUseType.MemoryAlarmTip,
                        "孩子可用内存为:" + availableSpace + "GB," + availableRatio * 100 + "%");
                    StorageManagerActivity.Companion.start(P4buApplication.Companion.getContext());
                } else if (isStorageVeryLow(totalSpace, availableSpace)) {
                    availableRatio = availableSpace / totalSpace;
                    LogUtils.e("P4buAppDataStorageManager", "checkStorage availableLess2 = " + availableSpace + " , " + availableRatio);
                    DeviceUseLogger.log(DeviceUseType.MemoryAlarmClean,
                        "孩子可用内存为:" + availableSpace + "GB," + availableRatio * 100 + "%");
                    StorageManagerActivity.Companion.start(P4buApplication.Companion.getContext());
                } else {
                    // availableRatio is a fraction, so 0.05 means 5%.
                    availableRatio = availableSpace / totalSpace;
                    LogUtils.e("P4buAppDataStorageManager", "checkStorage availableStorage = " + availableSpace + " , " + availableRatio);
                }

                if (showAlarms && DeviceStateModel.Companion.getInstance().getMDMSecurityException()) {
                    DeviceUseLogger.log(DeviceUseType.MDMSecurityException, "设备MDM权限异常");
                    AppManager.INSTANCE.showWarn(new AppManagerWarnModel(
                        "设备异常，请勿继续使用，请联系管理员。",
                        WarnAction.FMdmTip
                    ));
                }

                // Updated only when the checks above ran. If the channel gate fails, every tick
                // retries.
                lastCheckTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * 设置是否跳过下次检查
     * @param flag true 表示跳过下次检查
     */
    public final void setSkipNextCheck(boolean flag) {
        skipNextCheck = flag;
    }

    /**
     * 开始监控存储空间
     */
    public final void startMonitoring() {
        TimeTickMgr timeTickMgr = TimeTickMgr.Companion.getInstance();
        TimeTickMgr.TickListener callback = new TimeTickMgr.TickListener() {
            /**
             * 时钟滴答回调，距上次检查满一分钟时重新检查
             */
            @Override
            public void onTick() {
                // Using abs means a clock moved backwards also triggers a check once the gap
                // reaches a minute.
                long diff = Math.abs(lastCheckTime - System.currentTimeMillis());
                if (diff >= 60000L) {
                    // A pending skip is cleared first so that it cannot swallow the timed check.
                    setSkipNextCheck(false);
                    checkStorage(true);
                }
            }
        };
        // Each call registers another listener.
        timeTickMgr.addTickListener(callback);
    }
}
