/*
 * Watches accessibility events from five launcher packages to spot the recent-tasks screen and its
 * clear-all control, and decides whether recent-tasks use is restricted. handleAccessibilityEvent
 * moves the work onto a background coroutine: findOverviewNodes searches the active window and
 * calls handleRecentActivity when a recents view is found, then clear-all clicks are logged.
 * handleRecentActivity and handleRecentActivityFromNavkey apply similar checks in different orders
 * and return whether use is restricted. Both send user-facing text through showMessage.
 */
package statusbar

import accessibility.AccessibilityServiceHolder
import android.content.Context
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import battery.BatteryAccessibility
import channel.ChannelMode
import com.briteto.p4bu.appmanager.warn.AppManagerWarnModel
import com.briteto.p4bu.appsetting.AppSetting
import com.briteto.p4bu.common.utils.StatusReporter
import com.briteto.p4bu.common.utils.ToastUtils
import com.briteto.p4bu.core.ChannelConfig
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.core.lib.data.RecentAppsEvent
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.log.uselog.DeviceUseLogger
import com.briteto.p4bu.log.uselog.DeviceUseType
import com.briteto.permissionguidance.bean.PermissionBean
import com.briteto.permissionguidance.model.PermissionGuidanceUtil
import device.DeviceFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import lock.LockWindow
import app.manager.AppManager
import app.manager.WarnAction
import app.resources.StringIds
import app.systemban.AppBanManager
import app.ui.util.ResourceUtils
import org.greenrobot.eventbus.EventBus

object RecentCleanHelper {

    private var currentPackage = ""

    /**
     * Events from any other package return at once. Each matching event launches a new MainScope
     * coroutine on Dispatchers.Default, so the caller never waits for the node search, and any
     * Throwable inside is only logged.
     */
    @JvmStatic
    fun handleAccessibilityEvent(context: Context, event: AccessibilityEvent?, packageName: String?, className: String?) {
        if (packageName == "com.vivo.card" || packageName == "com.vivo.upslide" || "com.bbk.launcher2" == packageName || "com.miui.home" == packageName || "com.android.launcher" == packageName) {
            MainScope().launch(Dispatchers.Default) {
                try {
                    // 若当前为最近任务界面，则按最近任务处理
                    findOverviewNodes(packageName)

                    // Clear-all detection runs after the overview search and only for click
                    // events. Each check matches part of the clicked view's resource id, logs one
                    // RecentAppClean record and returns, so a click is logged at most once.
                    if (event?.eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                        if (event?.source?.viewIdResourceName?.contains(":id/clear_all_recents_image_button") == true) {
                            DeviceUseLogger.log(DeviceUseType.RecentAppClean)
                            LogUtils.d("P4buRecentCleanClick", "RecentAppClean 华为荣耀 关闭所有最近打开的应用")
                            return@launch
                        }

                        if (event?.source?.viewIdResourceName?.contains("com.android.launcher:id/btn_clear") == true) {
                            DeviceUseLogger.log(DeviceUseType.RecentAppClean)
                            LogUtils.d("P4buRecentCleanClick", "RecentAppClean oppo 关闭所有最近打开的应用")
                            return@launch
                        }

                        if (event?.source?.viewIdResourceName?.contains("com.miui.home:id/clearAnimView") == true) {
                            DeviceUseLogger.log(DeviceUseType.RecentAppClean)
                            LogUtils.d("P4buRecentCleanClick", "RecentAppClean 小米 关闭所有最近打开的应用")
                            return@launch
                        }

                        // This launcher's check reads the event text instead of a view id. takeIf
                        // yields null for other packages, which counts as no match.
                        if (event.takeIf { packageName == "com.bbk.launcher2" }?.text?.any { text ->
                                text.contains("清除全部-按钮")
                            } == true) {
                            DeviceUseLogger.log(DeviceUseType.RecentAppClean)
                            LogUtils.d("P4buRecentCleanClick", "RecentAppClean vivo 关闭所有最近打开的应用")
                        }
                    }
                } catch (th: Throwable) {
                    LogUtils.i("P4buRecentCleanClick", "processSourceNodeTypeAutoClick th = $th")
                }
            }
        }
    }

    /**
     * Looks up each launcher's recents view ids in the active window and calls
     * handleRecentActivity if any node is found; its Boolean result is ignored. With no service or
     * no active window it returns quietly, and an unlisted package leaves the list empty.
     */
    private suspend fun findOverviewNodes(currentPackage: String?) {
        try {
            val rootNode = AccessibilityServiceHolder.service?.rootInActiveWindow ?: return
            val infos: MutableList<AccessibilityNodeInfo> = mutableListOf()

            when (currentPackage) {
                "com.bbk.launcher2" -> { // vivo
                    infos.addAll(rootNode.findAccessibilityNodeInfosByViewId("com.bbk.launcher2:id/overview_panel"))
                }

                "com.vivo.upslide" -> { // vivo
                    infos.addAll(rootNode.findAccessibilityNodeInfosByViewId("com.vivo.upslide:id/clear_all"))
                }

                "com.miui.home" -> { // 小米
                    infos.addAll(rootNode.findAccessibilityNodeInfosByViewId("com.miui.home:id/recents_container"))
                    // The second id is tried only when the first finds nothing, so
                    // handleRecentActivity is still called at most once.
                    if (infos.isEmpty()){
                        infos.addAll(rootNode.findAccessibilityNodeInfosByViewId("com.miui.home:id/memoryAndClearContainer"))
                    }
                }

                "com.android.launcher" -> { // oppo
                    infos.addAll(rootNode.findAccessibilityNodeInfosByViewId("com.android.launcher:id/overview_panel"))
                }
            }

            if (infos.isNotEmpty()) {
                handleRecentActivity()
            }
        } catch (th: Throwable) {
            LogUtils.i("P4buRecentCleanClick", "recycleFindNodeId th = $th")
        }
    }

    /**
     * Every message is recorded with StatusReporter. Only on the general channel, with recents
     * disabled or the lock window active, and success true, does it go to the warn channel as
     * FSetItem; otherwise it is a toast. Callers pass false to force the toast.
     */
    fun showMessage(message: String, success: Boolean = true) {
        val statusReporter = StatusReporter.getInstance()
        statusReporter.log(message)
        if (ChannelConfig.isGeneralChannel && (AppSetting.DisableRecentAppSetting.value || LockWindow.isLocked()) && success) {
            AppManager.showWarn(AppManagerWarnModel(message, WarnAction.FSetItem))
        } else {
            ToastUtils.show(message)
        }
    }

    /**
     * Returns true to restrict recent-tasks use, false to allow it. Suspended control and inactive
     * device admin always allow it without a message, and the disable setting restricts it on
     * every channel.
     */
    fun handleRecentActivity(): Boolean {
        if (AppSetting.SuspensionOfControlSetting.value) {
            LogUtils.i("P4buRecentCleanClick", "因为暂停管控 ， 不限制 最近任务 使用")
            return false
        }

        if (!AppBanManager.instance.isDeviceAdminEnabled) {
            LogUtils.i("P4buRecentCleanClick", "因为未激活 ， 不限制 最近任务 使用")
            return false
        }

        LogUtils.i("P4buRecentCleanClick", "handleRecentActivity")
        if (AppSetting.DisableRecentAppSetting.value) {
            showMessage(ResourceUtils.getAppString(StringIds.recentAppsDisabled))
            return true
        }
        // Off the general channel the result is true with no message. On it, active channel mode
        // without exemption gives the channel-mode message; otherwise the StatusReporter block
        // state (when not exempt) or a locked window restricts, and anything else ends in false.
        if (ChannelConfig.isGeneralChannel) {
            if (!ChannelMode.isActive() || ChannelConfig.isExemptChannel) {
                if (StatusReporter.shouldBlock(P4buApplication.context) && !ChannelConfig.isExemptChannel) {
                    // Without the recents-lock grant, a level of 0, 1 or 2 from
                    // BatteryAccessibility.recorder allows use. For example, level 1 returns false
                    // silently, while level 5 shows the blocked message with success false, so it
                    // is always a toast.
                    if (!PermissionGuidanceUtil.instance.recentAppsManagerLockClickGrant) {
                        val batteryLevel = BatteryAccessibility.recorder.getLevel()
                        if (batteryLevel in 0..2) {
                            LogUtils.i("P4buRecentCleanClick", "因为最近任务锁定授权 ， 不限制 最近任务 使用")
                            return false
                        }
                    }
                    showMessage(ResourceUtils.getAppString(StringIds.recentAppsBlocked), false)
                    return true
                } else if (LockWindow.isLocked()) {
                    showMessage(ResourceUtils.getAppString(StringIds.recentAppsLocked))
                    return true
                }
            } else {
                showMessage(ResourceUtils.getAppString(StringIds.recentAppsChannelMode))
                return true
            }
        } else {
            return true
        }
        return false
    }

    @JvmStatic
    fun handleRecentActivityFromNavkey(): Boolean {
        if (AppSetting.SuspensionOfControlSetting.value) {
            LogUtils.i("P4buRecentCleanClick", "FromNavkey 因为暂停管控 ， 不限制 最近任务 使用")
            return false
        }

        if (!AppBanManager.instance.isDeviceAdminEnabled) {
            LogUtils.i("P4buRecentCleanClick", "FromNavkey 因为未激活 ， 不限制 最近任务 使用")
            return false
        }

        LogUtils.i("P4buRecentCleanClick", "handleRecentActivityFromNavkey")
        EventBus.getDefault().post(RecentAppsEvent())
        // 已有无障碍权限时不在此处理
        if (!PermissionBean.common_permission_isAccessibility.isRealPerm(P4buApplication.context)) {
            if (AppSetting.DisableRecentAppSetting.value) {
                showMessage(ResourceUtils.getAppString(StringIds.recentAppsDisabled), false)
                // The disable setting also hides the recent key through the MDM manager.
                P4buApplication.iMdmManager.setRecentKeyVisible(false)
                return true
            }
            if (ChannelMode.isActive() && !ChannelConfig.isExemptChannel) {
                showMessage(ResourceUtils.getAppString(StringIds.recentAppsChannelMode), false)
                return true
            }
            if (StatusReporter.shouldBlock(P4buApplication.context) && !ChannelConfig.isExemptChannel) {
                if (!PermissionGuidanceUtil.instance.recentAppsManagerLockClickGrant) {
                    val batteryLevel = BatteryAccessibility.recorder.getLevel()
                    if (batteryLevel in 0..2) {
                        LogUtils.i("P4buRecentCleanClick", "FromNavkey 因为最近任务锁定授权 ， 不限制 最近任务 使用")
                        return false
                    }
                }
                // When DeviceFlags is enabled the block ends in false with no message; otherwise
                // the blocked message is shown and the method still returns false below, as it
                // does after the locked-window message.
                if (DeviceFlags.isEnabled()) {
                    return false
                } else {
                    showMessage(ResourceUtils.getAppString(StringIds.recentAppsBlocked), false)
                }
            } else if (LockWindow.isLocked()) {
                showMessage(ResourceUtils.getAppString(StringIds.recentAppsLocked))
                return false
            }
        }
        return false
    }
}
