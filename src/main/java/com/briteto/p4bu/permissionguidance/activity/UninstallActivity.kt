/*
 * Guides the user through a fixed release sequence before this app can be uninstalled: unbind from
 * the parent account, release the manager plugin, release device management, then open the system
 * app-details screen. refreshUi rebuilds every step on each resume and after each action. It reads
 * three live checks (manager permission, manager admin active, device admin permission) plus
 * whether the manager-activation permission is still required, and from them derives step numbers,
 * status texts and which action button is enabled. While the manager permission is missing, the
 * parent binding is fetched over the network and shown. An event-bus subscription, registered in
 * initView and removed in onDestroy, can close the task on a recent-apps event, and the companion
 * exposes the uninstall-blocked check and entry points to other screens.
 */
package com.briteto.p4bu.permissionguidance.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import base.BaseActivity
import com.briteto.p4bu.appsetting.AppSetting
import com.briteto.p4bu.common.utils.SystemUtils
import com.briteto.p4bu.common.utils.ToastUtils
import com.briteto.p4bu.deviceanduser.DeviceUserManager
import com.briteto.p4bu.deviceanduser.UpdateMngr
import com.briteto.p4bu.core.ChannelConfig
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.core.lib.data.RecentAppsEvent
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils
import com.briteto.p4bu.ii.lib.utils.DeviceOwnerUtils
import com.briteto.p4bu.ii.lib.utils.EventBusUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import com.briteto.p4bu.log.uselog.DeviceUseLogger
import com.briteto.p4bu.log.uselog.DeviceUseType
import com.briteto.p4bu.setting.activity.SimpleSettingsActivity
import com.briteto.p4bu.setting.fragments.BindModelResponse
import com.briteto.permissionguidance.bean.PermissionBean
import com.briteto.permissionguidance.model.PermissionGuidanceUtil
import databinding.ActivityUninstallBinding
import device.DeviceFlags
import dialog.ConfirmDialog
import io.reactivex.rxjava3.disposables.Disposable
import network.ApiRequests
import org.greenrobot.eventbus.ThreadMode
import resources.ColorIds
import resources.DrawableIds
import app.resources.LayoutIds
import app.resources.StringIds
import schedulers.UiSchedulers
import tracker.ActivityTracker
import app.ui.util.ResourceUtils
import viewbinding.ViewBindingDelegate
import org.greenrobot.eventbus.Subscribe

/**
 * 手机的卸载应用界面
 */
class UninstallActivity : BaseActivity(LayoutIds.activity_uninstall) {
    private val binding: ActivityUninstallBinding by ViewBindingDelegate(ActivityUninstallBinding::class.java, this)
    /** The pending parent-binding request; a newer one or destroy disposes it. */
    private var bindInfoRequest: Disposable? = null

    /**
     * Unregisters from the event bus and disposes any in-flight bind-info request so its callbacks
     * no longer write into this activity's views after destroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
        bindInfoRequest?.dispose()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(recentAppsEvent: RecentAppsEvent) {
        // The task is removed only when all three hold: the fake launcher icon setting is on, the
        // channel is not the school channel, and either the device flags are off or the manager
        // admin is inactive; otherwise the event is ignored.
        if (AppSetting.EnableFakeLauncherIconSetting.value &&
            (!DeviceFlags.isEnabled() || !DeviceOwnerUtils.isManagerAdminActive()) &&
            !ChannelConfig.isSchoolChannel
        ) {
            finishAndRemoveTask()
        }
    }

    override fun onPause() {
        super.onPause()
        ActivityTracker.instance.onPaused(this)
    }

    override fun onResume() {
        super.onResume()
        ActivityTracker.instance.onResumed(this)
        P4buApplication.iMdmManager.viewSuperControlWifiCodeShow(false)
        // Re-reading all states on every resume is what updates the steps after the user returns
        // from system settings or from the manager package.
        refreshUi()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        ActivityTracker.instance.onFocusChanged(hasFocus, this)
    }

    override fun initView() {
        DeviceUseLogger.record(
            DeviceUseType.StartActivity,
            "UninstallActivity", "打开卸载管控引导"
        )
        setupNavigation()
        // Asks for an update check, then re-reads the states; because refreshUi also reloads
        // parent bind info while unbound, each tap here issues a new network request in that
        // state.
        binding.btnRefreshUnbind.setOnClickListener {
            UpdateMngr.getInstance().checkUpdateByUser()
            refreshUi()
            if (!isManagerPermissionGranted()) {
                ToastUtils.showResource(StringIds.unbind_required_tip)
            }
        }
        // The button is already disabled by refreshUi when not allowed, but permission is
        // re-checked because the state may have changed since the last refresh.
        binding.btnReleasePlugin.setOnClickListener {
            if (hasRequiredPermissions()) {
                releasePlugin()
            }
        }
        binding.btnReleaseDevice.setOnClickListener {
            if (hasRequiredPermissions()) {
                releaseDevice()
            }
        }
        binding.btnUninstallApp.setOnClickListener {
            openAppSettings()
        }
        EventBusUtils.register(this)
    }

    /**
     * Returns false and shows the unbind tip when the manager permission is missing, refreshing
     * the UI so its buttons match the current state.
     */
    private fun hasRequiredPermissions(): Boolean {
        if (!isManagerPermissionGranted()) {
            ToastUtils.showResource(StringIds.unbind_required_tip)
            refreshUi()
            return false
        }
        return true
    }

    private fun setupNavigation() {
        binding.toolbar.setNavigationOnClickListener { finish() }
    }

    private fun isDeviceAdminPermissionEnabled(): Boolean {
        return PermissionGuidanceUtil.instance.isDeviceAdminPermissionEnable(
            applicationContext
        )
    }

    private fun isManagerPermissionGranted(): Boolean {
        return SystemUtils.isManagerPermissionGranted()
    }

    /**
     * Shows the default text first so stale info never lingers, and disposes the previous request
     * so only the newest response writes the label. Code 200 with non-empty data shows the
     * formatted master-or-first entry; any other code, empty data or an error falls back to the
     * default text. Results are observed on the main thread because they touch views.
     */
    private fun loadParentBindInfo() {
        binding.tvParentBindInfo.setText(ResourceUtils.getActivityString(this, StringIds.parent_bind_info_default))
        bindInfoRequest?.dispose()
        bindInfoRequest = ApiRequests
            .get("/api/device-users/relationships")
            .addHeader("token", DeviceUserManager.getInstance().getDeviceUser().UserToken)
            .addQuery("deviceUserId", DeviceUserManager.getInstance().getDeviceUser().UserId)
            .asClass(BindModelResponse::class.java)
            .observeOn(UiSchedulers.mainThread())
            .subscribe(
                { response ->
                    binding.tvParentBindInfo.setText(
                        if (response.Code == 200 && response.getData().isNotEmpty()) {
                            ResourceUtils.getAppStringFormatted(
                                StringIds.parent_bind_info_format, response.getMasterOrFirst()
                            )
                        } else {
                            ResourceUtils.getActivityString(this, StringIds.parent_bind_info_default)
                        }
                    )
                },
                { binding.tvParentBindInfo.setText(ResourceUtils.getActivityString(this, StringIds.parent_bind_info_default)) })
    }

    /**
     * Re-enables every app in the disallowed-running list, then opens the manager package's
     * settings activity by explicit component; any Throwable from the launch, such as the
     * component being absent, is reported in a toast with the exception text.
     */
    private fun releasePlugin() {
        P4buApplication.iMdmManager.setApplicationsEnable(
            AppSetting.DisallowedRunningAppSetting.valueStringList(), true
        )
        try {
            val intent = Intent()
            intent.component = ComponentName(
                "com.briteto.manager",
                "com.briteto.manager.activity.SimpleSettingsActivity"
            )
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT or
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            )
            startActivity(intent)
        } catch (e: Throwable) {
            ToastUtils.showText(ResourceUtils.getAppStringFormatted(StringIds.open_failed_format, e))
        }
    }

    /**
     * Requires the device admin permission, otherwise toasts and refreshes. Only when both the
     * admin and general channel flags are set is MDM exited entirely; otherwise force activation
     * is removed, and the exit_mdm preference is written only if the default launcher is no longer
     * set. The states are re-read 500 ms later instead of straight after the calls.
     */
    private fun releaseDevice() {
        if (!isDeviceAdminPermissionEnabled()) {
            ToastUtils.showResource(StringIds.device_admin_disabled_tip)
            refreshUi()
            return
        }
        if (ChannelConfig.isAdminChannel && ChannelConfig.isGeneralChannel) {
            P4buApplication.iMdmManager.exitMdm()
            ToastUtils.showText("解除强制激活成功,请联系客服后恢复出厂。")
        } else {
            P4buApplication.iMdmManager.removeForceActivate()
            if (PermissionBean.set_default_launcher.isOpenState(this)) {
                ToastUtils.showText(ResourceUtils.getActivityString(this, StringIds.default_launcher_still_set_tip))
            } else {
                PrefsHelper.getInstance().putBoolean("exit_mdm", true)
                ToastUtils.showText(ResourceUtils.getActivityString(this, StringIds.force_activate_removed_tip))
            }
        }
        binding.root.postDelayed({ refreshUi() }, 500)
    }

    /**
     * The three action flags are mutually exclusive: plugin release needs the manager admin
     * active, the other two need it inactive, and they split on the device admin permission.
     * Example: granted, admin inactive, admin permission on gives only device release enabled; if
     * the manager-activation permission also isn't required, the plugin card is hidden and the
     * steps read 1, 2, 3.
     */
    private fun refreshUi() {
        val managerPermissionGranted = isManagerPermissionGranted()
        val managerAdminActive = DeviceOwnerUtils.isManagerAdminActive()
        val adminPermissionEnabled = isDeviceAdminPermissionEnabled()
        val shouldShowManagerAdmin = PermissionBean.manager_activate.needReq()

        val showManagerSteps = shouldShowManagerAdmin || managerAdminActive
        val canReleasePlugin = managerPermissionGranted && managerAdminActive
        val canReleaseDevice = managerPermissionGranted && adminPermissionEnabled && !managerAdminActive
        val canOpenInstalledAppSettings =
            managerPermissionGranted && !managerAdminActive && !adminPermissionEnabled

        updateUnbindSection(managerPermissionGranted)
        setParentInfoVisibility(!managerPermissionGranted)

        // Parent bind info is only relevant while the device is still bound, so it is loaded only
        // then, on every refresh.
        if (!managerPermissionGranted) {
            loadParentBindInfo()
        }
        binding.cardPlugin.visibility = if (showManagerSteps) View.VISIBLE else View.GONE
        // This arrow is always shown, unlike the plugin-to-device arrow that follows the plugin
        // card's visibility.
        binding.ivUnbindToPluginArrow.visibility = View.VISIBLE
        binding.ivPluginToDeviceArrow.visibility = if (showManagerSteps) View.VISIBLE else View.GONE

        // 步骤
        binding.tvUnbindStep.setText("1")
        binding.tvPluginStep.setText("2")
        // Numbers shift down by one when the plugin card is hidden, so the visible steps stay
        // consecutive.
        binding.tvDeviceStep.setText(if (showManagerSteps) "3" else "2")
        binding.tvUninstallStep.setText(if (showManagerSteps) "4" else "3")

        // 门神插件状态
        setStatusText(binding.tvPluginStatus, !managerAdminActive)
        // The plugin step reads as released exactly when the manager admin is inactive.
        binding.btnReleasePlugin.isEnabled = canReleasePlugin
        styleActionButton(binding.btnReleasePlugin, canReleasePlugin)

        // 解除管理
        setStatusText(binding.tvDeviceStatus, !adminPermissionEnabled)
        // The device status counts as released once the device admin permission is off.
        binding.tvDeviceTitle.text = ResourceUtils.getActivityString(this, StringIds.release_device_title)
        binding.btnReleaseDevice.text = ResourceUtils.getActivityString(this, StringIds.release_device_button)
        binding.btnReleaseDevice.isEnabled = canReleaseDevice
        styleActionButton(binding.btnReleaseDevice, canReleaseDevice)

        // 删除卸载
        binding.tvUninstallTitle.text = ResourceUtils.getActivityString(this, StringIds.uninstall_app_title)
        binding.tvUninstallTitle.setTextColor(ResourceUtils.getActivityColor(this, ColorIds.text_gray))
        // Uninstall is only offered in the final state; the step badge switches between active and
        // inactive background and text colour with the same flag.
        binding.btnUninstallApp.isEnabled = canOpenInstalledAppSettings
        styleActionButton(binding.btnUninstallApp, canOpenInstalledAppSettings)
        binding.tvUninstallStep.setBackgroundResource(
            if (canOpenInstalledAppSettings) DrawableIds.step_bg_active else DrawableIds.step_bg_inactive
        )
        binding.tvUninstallStep.setTextColor(
            ResourceUtils.getActivityColor(
                this, if (canOpenInstalledAppSettings) ColorIds.text_white else ColorIds.step_text_inactive
            )
        )
    }

    /**
     * Only styles the view; callers set isEnabled themselves. Enabled gives the enabled
     * background, white text and full opacity, disabled gives gray text at 0.8 alpha.
     */
    private fun styleActionButton(textView: TextView, enabled: Boolean) {
        textView.setBackgroundResource(if (enabled) DrawableIds.button_bg_enabled else DrawableIds.button_bg_disabled)
        textView.setTextColor(
            ContextCompat.getColor(
                this, if (enabled) ColorIds.text_white else ColorIds.text_gray
            )
        )
        textView.alpha = if (enabled) 1.0f else 0.8f
    }

    private fun setStatusText(textView: TextView, released: Boolean) {
        textView.text = ResourceUtils.getActivityString(
            this, if (released) StringIds.status_released else StringIds.status_not_released
        )
        textView.setTextColor(
            ContextCompat.getColor(
                this, if (released) ColorIds.status_done else ColorIds.status_pending
            )
        )
    }

    /**
     * A granted manager permission is displayed as unbound; the refresh button stays enabled only
     * while still bound, since that is when refreshing can change something.
     */
    private fun updateUnbindSection(permissionGranted: Boolean) {
        binding.tvUnbindStatus.setText(
            ResourceUtils.getActivityString(
                this, if (permissionGranted) StringIds.status_unbound else StringIds.status_bound
            )
        )
        binding.tvUnbindStatus.setTextColor(
            ResourceUtils.getActivityColor(
                this, if (permissionGranted) ColorIds.status_done else ColorIds.status_pending
            )
        )
        binding.btnRefreshUnbind.isEnabled = !permissionGranted
        styleActionButton(binding.btnRefreshUnbind, !permissionGranted)
    }

    /**
     * The three parent-related views are toggled together and are shown only while bound.
     */
    private fun setParentInfoVisibility(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        binding.tvParentBindInfo.visibility = visibility
        binding.tvUnbindNetworkTip.visibility = visibility
        binding.tvParentUnbindGuide.visibility = visibility
    }

    /**
     * Re-checks the blocking condition because the enabled state may be stale, then opens the
     * system details screen for this package through a package: URI; launch failures end in a
     * toast.
     */
    private fun openAppSettings() {
        if (isUninstallBlocked()) {
            ToastUtils.showResource(StringIds.uninstall_blocked_tip)
            refreshUi()
            return
        }
        try {
            startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")
                )
            )
        } catch (e: Throwable) {
            ToastUtils.showText(ResourceUtils.getAppStringFormatted(StringIds.open_failed_format, e))
        }
    }

    companion object {
        /**
         * Uses the application context, so it can run from the companion without an activity
         * instance.
         */
        private fun showSettingsScreen() {
            SimpleSettingsActivity.launch(P4buApplication.context)
        }

        /**
         * Returns false only when the manager permission is granted, the manager admin is inactive
         * and the device admin permission is off, which is the negation of the condition refreshUi
         * uses to enable the uninstall button.
         */
        fun isUninstallBlocked(): Boolean {
            if (SystemUtils.isManagerPermissionGranted()) {
                if (!DeviceOwnerUtils.isManagerAdminActive()) {
                    return PermissionGuidanceUtil.instance.isDeviceAdminPermissionEnable(
                        P4buApplication.context.applicationContext
                    )
                }
            }
            return true
        }

        /**
         * The manager package gets its bare app name as title and its own message; any other
         * package gets the formatted title and generic message. Confirming only opens the simple
         * settings screen.
         */
        fun showUninstallDialog(pkgName: String) {
            val appName =
                ApplicationUtils.instance.getAppNamePackageName(pkgName)
            val isManagerPackage = pkgName == "com.briteto.manager"

            ConfirmDialog.show(
                if (isManagerPackage) appName else ResourceUtils.getAppStringFormatted(
                    StringIds.uninstall_dialog_title_format,
                    appName
                ),
                if (isManagerPackage) ResourceUtils.getAppString(StringIds.manager_uninstall_dialog_message) else ResourceUtils.getAppString(
                    StringIds.uninstall_dialog_message
                ),
                ResourceUtils.getAppString(StringIds.uninstall_dialog_confirm),
                ResourceUtils.getAppString(StringIds.uninstall_dialog_cancel),
                onConfirm = { showSettingsScreen() },
                cancelable = true
            )
        }


        /**
         * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context such as the
         * application context.
         */
        fun launch(context: Context) {
            val intent = Intent(context, UninstallActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
