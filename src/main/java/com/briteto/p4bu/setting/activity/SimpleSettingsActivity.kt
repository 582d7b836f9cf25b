/*
 * Main settings screen: it builds a channel-dependent list of setting entries, shows it in a
 * RecyclerView and routes each tap either to an embedded fragment, a sub-activity or a system
 * settings screen. initView may hand off to an external settings app and finish, or stop early.
 * Otherwise it builds settingItems, wires the adapter, preloads fragments in the two-pane layout
 * and registers for EventBus. onResume then refreshes the status tip and, when the intent marks a
 * launcher-icon start, may redirect once to grant, login or device binding. The companion object
 * starts the screen from the accessibility service context, optionally after queuing an uninstall
 * tip and waiting.
 */
package com.briteto.p4bu.setting.activity

import accessibility.AccessibilityServiceHolder
import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.util.ResourceUtils
import app.ui.util.ThrowableUtils
import base.BaseFragmentActivity
import com.chad.library.adapter.base.BaseQuickAdapter
import com.briteto.p4bu.aidl.FdAidlHelper
import com.briteto.p4bu.appsetting.AppSetting
import com.briteto.p4bu.command.mainhub.MainHubConnManager
import com.briteto.p4bu.common.utils.StatusReporter
import com.briteto.p4bu.common.utils.SystemUtils
import com.briteto.p4bu.common.utils.TipQueue
import com.briteto.p4bu.common.utils.ToastUtils
import com.briteto.p4bu.deviceanduser.DeviceUserManager
import com.briteto.p4bu.deviceanduser.UpdateMngr
import com.briteto.p4bu.helper.customerservice.CustomerServiceHelper
import com.briteto.p4bu.core.ApiUrls
import com.briteto.p4bu.core.ChannelConfig
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.ii.activities.RealStoreActivity
import com.briteto.p4bu.core.lib.data.MessageEvent
import com.briteto.p4bu.core.lib.data.RecentAppsEvent
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils
import com.briteto.p4bu.ii.lib.utils.DeviceOwnerUtils
import com.briteto.p4bu.ii.lib.utils.DeviceUtils
import com.briteto.p4bu.ii.lib.utils.EventBusUtils
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.NetworkUtils
import com.briteto.p4bu.log.devicestate.DeviceStateModel
import com.briteto.p4bu.log.devicestate.DeviceStateRecorder
import com.briteto.p4bu.log.uselog.DeviceUseLogger
import com.briteto.p4bu.log.uselog.DeviceUseType
import com.briteto.p4bu.permissionguidance.activity.PrivacyAgreementActivity
import com.briteto.p4bu.permissionguidance.activity.SetPermissionActivity
import com.briteto.p4bu.permissionguidance.activity.UninstallActivity
import com.briteto.p4bu.permissionguidance.fragment.SuperControlFragment
import com.briteto.p4bu.setting.adapter.SimpleSettingsListAdapter
import com.briteto.p4bu.setting.bean.FdSettingItemModel
import com.briteto.p4bu.setting.bean.SettingsBean
import com.briteto.p4bu.setting.fragments.AboutFragment
import com.briteto.p4bu.setting.fragments.AdvanceSettingFragment
import com.briteto.p4bu.setting.fragments.BindDeviceFragment
import com.briteto.p4bu.setting.fragments.DevicesSettingsFragment
import com.briteto.p4bu.setting.fragments.MyAppFragment
import com.briteto.p4bu.setting.fragments.ScreenTimeFragment
import com.briteto.p4bu.setting.fragments.TimePlanFragment
import com.briteto.p4bu.setting.fragments.UserInfoFragment
import com.briteto.p4bu.strategy.manager.FixesMngr
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import device.DeviceFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import launcherkit.LauncherBridge
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.permguide.PermissionGuidanceEnv
import plugin.PluginStore
import resources.R

/**
 * Activity whose list rows and checked state are both driven by settingItems; handleSettingClick
 * decides which rows can become the checked one.
 */
@Suppress("NAME_SHADOWING")
class SimpleSettingsActivity : BaseFragmentActivity(R.layout.activity_simple_settings) {

    private val tag = "SimpleSettingsActivity"
    /**
     * Rebuilt by buildSettingItems; positions reported by the adapter index straight into this
     * list, so it must match what was handed to setNewData.
     */
    private var settingItems = mutableListOf<FdSettingItemModel>()
    private var adapter = SimpleSettingsListAdapter()

    /**
     * Runs the start-up sequence; the order matters because the adapter needs settingItems built
     * and the check flags set before setNewData, and afterInit only runs if no earlier branch
     * returned.
     */
    override fun initView() {
        // In the general channel with control enabled, a pending service grant leaves the screen
        // empty: no list, no EventBus registration, no hub observer.
        if (ChannelConfig.isGeneralChannel
            && ChannelConfig.enabled
            && SystemUtils.clientStatusHelper.isServiceGrantPending()
        ) {
            return
        }
        // 打开设置
        DeviceUseLogger.log(DeviceUseType.StartActivity, "SimpleSettingsActivity", "initView 打开管控设置")
        // Phones are locked to portrait; other devices keep the orientation the system gives them.
        if (DeviceUtils.isPhone()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // The external settings package is used when it is installed and either control is enabled
        // or the MDM manager reports that package as enabled.
        if (ApplicationUtils.isPackageInstalled("com.briteto.settings")
            && (ChannelConfig.enabled
                    || P4buApplication.iMdmManager.isApplicationEnable("com.briteto.settings"))
        ) {
            // When the AIDL helper reports the external settings usable, this activity only
            // forwards to it and closes; a failed start is logged and the activity still finishes.
            if (FdAidlHelper.settingIsEnable()) {
                try {
                    val intent = Intent().apply {
                        component = ComponentName(
                            "com.briteto.settings",
                            "com.briteto.settings.activity.SimpleSettingsActivity"
                        )
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    startActivity(intent)
                    LogUtils.d(tag, "open settings")
                } catch (e: Exception) {
                    e.printStackTrace()
                    LogUtils.d(tag, "open settings e=" + e.localizedMessage)
                }
                finish()
                return
            } else {
                // Otherwise the helper is asked to initialise MDM or start devices, and this
                // screen continues with its own list.
                FdAidlHelper.mdmInitOrDevicesStart()
            }
        }

        findViewById<RecyclerView>(R.id.id_rv)!!.adapter = adapter
        // Both listeners pass this activity in so the handlers can read its settingItems by
        // adapter position.
        adapter.setOnItemClickListener { adapter, view, pos ->
            onItemClick(this, adapter, view, pos)
        }
        adapter.setOnItemLongClickListener { adapter, view, pos ->
            onItemLongClick(this, adapter, view, pos)
        }
        buildSettingItems()
        val containerId = R.id.fl_container
        // The container exists only in the two-pane layout; in single-pane layouts the fragment
        // setup is skipped and taps open SimpleSettingsSubActivity instead.
        if (findViewById<View>(containerId) != null) {
            // Only entries with a fragment are preloaded, so section dividers and intent-only
            // items drop out and indices here differ from settingItems indices.
            val items = settingItems.map { it.t as SettingsBean }.filter {
                it.itemFragment() != null
            }
            // Initial selection priority: about in local test mode, then parentbind, then about,
            // else the first fragment. Example: filtered list [account, parentbind, about] gives
            // index 1.
            val checkedIdx = when {
                ChannelConfig.isLocalTestMode && items.contains(SettingsBean.about) -> items.indexOf(SettingsBean.about)
                items.contains(SettingsBean.parentbind) -> items.indexOf(SettingsBean.parentbind)
                items.contains(SettingsBean.about) -> items.indexOf(SettingsBean.about)
                else -> 0
            }
            // Marks exactly one bean checked, comparing against the chosen fragment entry so the
            // list highlight matches the fragment shown.
            if (checkedIdx < items.size) {
                settingItems.forEach { entity ->
                    (entity.t as? SettingsBean)?.let { settingsBean ->
                        settingsBean.isChecked = settingsBean == items[checkedIdx]
                    }
                }
            }
            // Hands all fragments to the base class with the chosen index as the one to show
            // first.
            loadFragments(containerId, checkedIdx, *items.map { it.itemFragment() }.toTypedArray())
        }
        adapter.setNewData(settingItems)
        // Registration is paired with unregister in onDestroy; both onEvent subscribers depend on
        // it.
        EventBusUtils.register(this)
        findViewById<TextView>(R.id.id_tip)!!.setOnClickListener { onTipViewClick(it) }
        // On hosts whose hostOtherName matches either listed value, coarse and fine location are
        // requested when not already held, without a permission interceptor; the callback ignores
        // the result.
        if (PermissionGuidanceEnv.hostOtherName == "honor"
            || PermissionGuidanceEnv.hostOtherName == "huawei"
        ) {
            try {
                if (!SystemUtils.clientStatusHelper.hasLocationPermission()) {
                    XXPermissions.with(this)
                        .permission(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ).unchecked()
                        .interceptor(null)
                        .request(RequestPermissionCallback())
                }
            } catch (e: Exception) {
            }
        }
        // Deferred to the end so the hub observer and MDM init start only after the list and
        // fragments exist.
        afterInit()
    }

    /**
     * Runs MDM initialisation only when the launching intent asked for it with the MdmInit extra
     * and the app is in the admin channel.
     */
    private fun afterInit() {
        if (intent.getBooleanExtra("MdmInit", false) && ChannelConfig.isAdminChannel) {
            P4buApplication.iMdmManager.mdmInit(this)
        }
        // Tied to this activity's lifecycle, so every hub connection change re-renders the account
        // row while the screen is started.
        MainHubConnManager.getInstance().hubConnectedLiveData.observe(this) {
            refreshAccountItem(it)
        }
    }

    /**
     * Builds the row list in display order, with section entries acting as group dividers, then
     * removes rows hidden by plugin settings.
     */
    private fun buildSettingItems() {
        settingItems = mutableListOf()
        // The lite channel gets a short fixed list with no account row.
        if (ChannelConfig.isLiteChannel) {
            settingItems.add(FdSettingItemModel(SettingsBean.screentime))
            settingItems.add(FdSettingItemModel(SettingsBean.settings))
            settingItems.add(FdSettingItemModel(SettingsBean.about))
            settingItems.add(FdSettingItemModel(SettingsBean.section))
            settingItems.add(FdSettingItemModel(SettingsBean.advance))
        } else {
            settingItems.add(FdSettingItemModel(SettingsBean.account))
            settingItems.add(FdSettingItemModel(SettingsBean.section))
            // Local test mode omits parentbind and timeplan, which is why initView falls back to
            // about there.
            if (!ChannelConfig.isLocalTestMode) {
                settingItems.add(FdSettingItemModel(SettingsBean.parentbind))
                settingItems.add(FdSettingItemModel(SettingsBean.timeplan))
            }
            settingItems.add(FdSettingItemModel(SettingsBean.screentime))
            settingItems.add(FdSettingItemModel(SettingsBean.myapp))
            settingItems.add(FdSettingItemModel(SettingsBean.appstore))
            settingItems.add(FdSettingItemModel(SettingsBean.settings))
            settingItems.add(FdSettingItemModel(SettingsBean.about))
            // Supercontrol and check appear only when control is enabled and the channel is
            // general.
            if (ChannelConfig.enabled) {
                if (ChannelConfig.isGeneralChannel) {
                    settingItems.add(FdSettingItemModel(SettingsBean.supercontrol))
                    settingItems.add(FdSettingItemModel(SettingsBean.check))
                }
            }
            if (ChannelConfig.isGeneralChannel && ApiUrls.INSTANCE.isChinaRegion()) {
                settingItems.add(FdSettingItemModel(SettingsBean.customerservice))
            }

            settingItems.add(FdSettingItemModel(SettingsBean.section))
            // Advance and storage rows show only while control is disabled; lite always shows
            // advance.
            if (!ChannelConfig.enabled) {
                settingItems.add(FdSettingItemModel(SettingsBean.advance))
                settingItems.add(FdSettingItemModel(SettingsBean.storage))
            }
            settingItems.add(FdSettingItemModel(SettingsBean.wlan))
            settingItems.add(FdSettingItemModel(SettingsBean.mobilenet))
            if (ChannelConfig.isGeneralChannel) {
                settingItems.add(FdSettingItemModel(SettingsBean.lincesen))
            }

            settingItems.add(FdSettingItemModel(SettingsBean.section))
            // Display is hidden when either the ROM or the device is flagged as display-locked.
            if (!DeviceFlags.isDisplayLockedRom() && !DeviceFlags.isDisplayLockedDevice()) {
                settingItems.add(FdSettingItemModel(SettingsBean.display))
            }
            settingItems.add(FdSettingItemModel(SettingsBean.phone))
            if (ChannelConfig.isGeneralChannel || !ChannelConfig.enabled) {
                settingItems.add(FdSettingItemModel(SettingsBean.bluetooth))
            }
        }

        // drop items named by the plugins of the fixes strategy
        settingItems = settingItems.filter {
            // A row is removed when a fixes-strategy enabled plugin's Package+Code equals the
            // fixed prefix joined to the row's label; a non-SettingsBean row yields the text
            // "null" after the prefix.
            val enabledPluginList = FixesMngr.getInstance().getEnabledPlugins()
                .map { it.Package + it.Code }
            !enabledPluginList.contains("com.yqjc.child" + (it.t as? SettingsBean)?.label())
        }.toMutableList()
        // drop items whose plugin is disabled
        settingItems = settingItems.filterNot {
            // Same key scheme against PluginStore, but here a row is dropped when its matching
            // plugin exists and is not enabled.
            val disabledPluginList = PluginStore
                .getPlugins()
                .filterNot { it.IsEnabled }
                .map { it.Package + it.Code }
            disabledPluginList.contains("com.yqjc.child" + (it.t as? SettingsBean)?.label())
        }.toMutableList()
    }

    /**
     * Only the account row reacts to a long press, opening AdminActivity with a tag naming the
     * source; the method returns false in every case.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun onItemLongClick(
        activity: SimpleSettingsActivity,
        adapter: BaseQuickAdapter<*, *>,
        view: View,
        pos: Int
    ): Boolean {
        when (activity.settingItems[pos].t) {
            SettingsBean.account -> {
                AdminActivity.start("$tag SettingsBean.account")
            }
        }
        return false
    }

    /**
     * Resolves the tapped row and, only when handleSettingClick reports a selectable item, moves
     * the single checked flag to it and redraws the whole list.
     */
    private fun onItemClick(
        activity: SimpleSettingsActivity,
        adapter: BaseQuickAdapter<*, *>,
        view: View,
        pos: Int
    ) {
        // Rows whose payload is not a SettingsBean are ignored.
        val settingsBean = activity.settingItems[pos].t as? SettingsBean ?: return
        if (activity.handleSettingClick(settingsBean)) {
            activity.settingItems.forEach {
                (it.t as? SettingsBean)?.let { bean ->
                    bean.isChecked = bean == settingsBean
                }
            }
            adapter.notifyDataSetChanged()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }


    /**
     * Both login success and suspension of control only redraw the account row, whose content
     * depends on login and control state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED_PARAMETER")
    fun onEvent(event: MessageEvent) {
        if (event.id == "msg:login_success") {
            val index = settingItems.indexOfFirst {
                (it.t as? SettingsBean) == SettingsBean.account
            }
            adapter.notifyItemChanged(index)
        } else if (event.id == "msg:SuspensionOfControl") {
            val index = settingItems.indexOfFirst {
                (it.t as? SettingsBean) == SettingsBean.account
            }
            adapter.notifyItemChanged(index)
        }
    }

    /**
     * Replacing the stored intent lets onResume read the new fromlaunchericon extra instead of the
     * one from the first launch.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        DeviceUseLogger.log(DeviceUseType.StartActivity, "SimpleSettingsActivity", "onNewIntent 打开管控设置")
    }

    override fun onPause() {
        super.onPause()
        // Pause, resume and focus changes are all forwarded to LauncherBridge so it can track this
        // screen's state.
        LauncherBridge.instance.onPaused(this)
    }

    @SuppressLint("SetTextI18n")
    override fun onResume() {
        super.onResume()
        LauncherBridge.instance.onResumed(this)
        // A general, enabled client may refuse the settings screen on each resume; the activity
        // then closes before updating anything.
        if (ChannelConfig.isGeneralChannel
            && ChannelConfig.enabled
            && SystemUtils.clientStatusHelper.interceptSettings(this, "$tag onResume")
        ) {
            finish()
            return
        }
        // Any pending admin grant, runtime permission or service grant counts as a grant problem
        // and takes priority over login.
        val userGrant = SystemUtils.clientStatusHelper.isAdminGrantPending()
                || SystemUtils.clientStatusHelper.isPermissionPending(this)
                || SystemUtils.clientStatusHelper.isServiceGrantPending()
        val loginRequired = SystemUtils.clientStatusHelper.isLoginRequired()
        // The tip shows for a grant problem, a required login or an MDM security exception; the
        // text is chosen in the same order.
        findViewById<TextView>(R.id.id_tip)?.apply {
            val isVisible =
                userGrant || loginRequired || DeviceStateModel.instance.mdmSecurityException
            visibility =
                if (isVisible) View.VISIBLE else View.GONE
        }
        if (userGrant) {
            findViewById<TextView>(R.id.id_tip)?.setText(R.string.activity_tip_login_grant)
        } else if (loginRequired) {
            findViewById<TextView>(R.id.id_tip)?.setText(R.string.activity_tip_login)
            // Records the current IP whenever the login tip is shown.
            DeviceStateRecorder.instance.recordIp(NetworkUtils.getIp())
        } else if (DeviceStateModel.instance.mdmSecurityException) {
            findViewById<TextView>(R.id.id_tip)?.text = "MDM权限异常"
        }

        // A missing extra defaults to true, so an intent without it is treated as a launcher-icon
        // start.
        if (intent.getBooleanExtra("fromlaunchericon", true)) {
            // Clearing the extra means the missing OS class notice is shown once, not on every
            // resume.
            if (P4buApplication.osClassNotFound) {
                intent.putExtra("fromlaunchericon", false)
                SystemUtils.clientStatusHelper.showOsClassNotFound(this)
                return
            }
            // Custom or school channels that are not general may skip the grant when allowed;
            // otherwise the grant flow starts and the rest of onResume is skipped.
            if (userGrant) {
                if ((ChannelConfig.isCustomChannel || ChannelConfig.isSchoolChannel)
                    && !ChannelConfig.isGeneralChannel
                    && SystemUtils.clientStatusHelper.canSkipGrant()
                ) {

                } else {
                    SystemUtils.clientStatusHelper.checkGrant(this, "$tag onResume fromlaunchericon")
                    return
                }
            } else if (loginRequired) {
                // Lite channel never forces login from here.
                if (!ChannelConfig.isLiteChannel) {
                    SystemUtils.clientStatusHelper.startLogin("$tag onResume fromlaunchericon login")
                    return
                }
            } else if (!SystemUtils.clientStatusHelper.checkPermissionGuide(
                    P4buApplication.context,
                    false,
                    "$tag onResume fromlaunchericon"
                ) && ChannelConfig.isGeneralChannel
                && !DeviceUserManager.getInstance().getUserInfo().isGuardBind
            ) {
                // The extra is cleared before launching so returning here does not open binding
                // again.
                intent.putExtra("fromlaunchericon", false)
                SimpleSettingsSubActivity.launch(
                    AccessibilityServiceHolder.getService(),
                    SettingsBean.parentbind
                )
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        LauncherBridge.instance.onFocusChanged(hasFocus, this)
    }

    /**
     * The loggedIn value is not read; the row rebinds from current state.
     */
    @SuppressLint("SetTextI18n")
    private fun refreshAccountItem(loggedIn: Int?) {
        val index = settingItems.indexOfFirst {
            (it.t as? SettingsBean) == SettingsBean.account
        }
        adapter.notifyItemChanged(index)
    }

    @SuppressLint("SetTextI18n")
    @Suppress("UNUSED_PARAMETER")
    private fun onTipViewClick(view: View) {
        if (P4buApplication.osClassNotFound) {
            SystemUtils.clientStatusHelper.showOsClassNotFound(this)
            return
        }
        // checkGrant returning true means it handled a pending grant, so nothing else runs.
        if (SystemUtils.clientStatusHelper.checkGrant(this, "$tag tv_activity_tip")) {
            return
        }
        val loginRequired = SystemUtils.clientStatusHelper.isLoginRequired()
        if (loginRequired) {
            DeviceUserManager.getInstance().requestLogin(-1, "请登录。", "$tag tv_activity_tip")
        } else if (DeviceStateModel.instance.mdmSecurityException
            && AppSetting.SuspensionOfControlSetting.instance.value
        ) {
            if (ChannelConfig.isAdminChannel) {
                DeviceUseLogger.log(DeviceUseType.StartActivity, "HEM", "MDM权限异常，重新授权")
                P4buApplication.iMdmManager.reSetMDMInit(this)
            } else if (ChannelConfig.isProfileChannel || ChannelConfig.isSchoolChannel) {
                DeviceUseLogger.log(DeviceUseType.StartActivity, "HuaweiHonor", "MDM权限异常，重新授权")
                P4buApplication.iMdmManager.reSetMDMInit(this)
            }
        }
    }

    /**
     * With the fake launcher icon enabled and either device owner mode off or the manager admin
     * inactive, opening recents removes this task, except in the school channel.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED_PARAMETER")
    fun onEvent(event: RecentAppsEvent) {
        if (AppSetting.EnableFakeLauncherIconSetting.instance.value
            && (!DeviceFlags.isDeviceOwnerMode() || !DeviceOwnerUtils.isManagerAdminActive())
        ) {
            if (!ChannelConfig.isSchoolChannel) {
                finishAndRemoveTask()
            }
        }
    }

    /**
     * Returns true only for items shown inside this screen (fragment or sub-activity), which
     * become the checked row; items opening other apps or system screens return false so the
     * selection stays.
     */
    @TargetApi(Build.VERSION_CODES.O)
    fun handleSettingClick(settingsBean: SettingsBean): Boolean {
        when (settingsBean) {
            SettingsBean.account -> {
                val containerId = R.id.fl_container
                if (findViewById<View>(containerId) != null) {
                    // findFragment and showFragment work on the fragments preloaded in initView.
                    showFragment(findFragment(UserInfoFragment::class.java))
                } else {
                    SimpleSettingsSubActivity.launch(this, settingsBean)
                }
                return true
            }

            SettingsBean.timeplan -> {
                val containerId = R.id.fl_container
                if (findViewById<View>(containerId) != null) {
                    showFragment(findFragment(TimePlanFragment::class.java))
                } else {
                    SimpleSettingsSubActivity.launch(this, settingsBean)
                }
                return true
            }

            // 屏幕时间
            SettingsBean.screentime -> {
                val containerId = R.id.fl_container
                if (findViewById<View>(containerId) != null) {
                    showFragment(findFragment(ScreenTimeFragment::class.java))
                } else {
                    SimpleSettingsSubActivity.launch(this, settingsBean)
                }
                return true
            }

            SettingsBean.parentbind -> {
                val containerId = R.id.fl_container
                if (findViewById<View>(containerId) != null) {
                    showFragment(findFragment(BindDeviceFragment::class.java))
                } else {
                    SimpleSettingsSubActivity.launch(this, settingsBean)
                }
                return true
            }

            // Store opens as a new task and, like the other external targets, falls through to
            // return false.
            SettingsBean.appstore -> {
                val intent = Intent(
                    P4buApplication.context,
                    RealStoreActivity::class.java
                ).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(intent)
            }

            SettingsBean.myapp -> {
                val containerId = R.id.fl_container
                if (findViewById<View>(containerId) != null) {
                    showFragment(findFragment(MyAppFragment::class.java))
                } else {
                    SimpleSettingsSubActivity.launch(this, settingsBean)
                }
                return true
            }

            SettingsBean.supercontrol -> {
                val containerId = R.id.fl_container
                if (findViewById<View>(containerId) != null) {
                    showFragment(findFragment(SuperControlFragment::class.java))
                } else {
                    SimpleSettingsSubActivity.launch(this, settingsBean)
                }
                return true
            }

            // Dividers and supercontrol sub-items are never selectable from this list.
            SettingsBean.supercontrolwifi, SettingsBean.supercontrolphone, SettingsBean.supercontrolpc, SettingsBean.section -> {
                return false
            }

            SettingsBean.bluetooth -> {
                startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
            }

            SettingsBean.display -> {
                startActivity(Intent(Settings.ACTION_DISPLAY_SETTINGS))
            }

            SettingsBean.wallpaper -> {
                val wallpaper = Intent(Intent.ACTION_SET_WALLPAPER)
                val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
                    putExtra(Intent.EXTRA_INTENT, wallpaper)
                    putExtra(Intent.EXTRA_TITLE, "选择壁纸")
                }
                startActivity(chooserIntent)
            }

            SettingsBean.phone -> {
                // Call settings are opened by explicit component through StatusReporter rather
                // than a Settings action.
                StatusReporter.getInstance().startComponent(
                    this, "com.android.phone",
                    "com.android.phone.CallFeaturesSetting"
                )
            }

            SettingsBean.wlan -> {
                startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            }

            // This is the only external target wrapped in a catch; a failure becomes an error
            // toast with a user-facing message.
            SettingsBean.mobilenet -> {
                try {
                    val intent = Intent(Settings.ACTION_DATA_ROAMING_SETTINGS)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                } catch (throwable: Throwable) {
                    ToastUtils.instance.showError(ThrowableUtils.getUserMessage(throwable))
                }
            }

            SettingsBean.settings -> {
                val containerId = R.id.fl_container
                if (findViewById<View>(containerId) != null) {
                    showFragment(findFragment(DevicesSettingsFragment::class.java))
                } else {
                    SimpleSettingsSubActivity.launch(this, settingsBean)
                }
                return true
            }

            SettingsBean.advance -> {
                // Enabled control with suspension off shows the in-app advanced page; any other
                // combination opens the system settings root in a new task.
                if (ChannelConfig.enabled && !AppSetting.SuspensionOfControlSetting.instance.value) {
                    val containerId = R.id.fl_container
                    if (findViewById<View>(containerId) != null) {
                        showFragment(findFragment(AdvanceSettingFragment::class.java))
                    } else {
                        SimpleSettingsSubActivity.launch(this, settingsBean)
                    }
                } else {
                    val intent = Intent(Settings.ACTION_SETTINGS)
                    intent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                    )
                    startActivity(intent)
                    return false
                }
                return true
            }

            SettingsBean.update -> {
                UpdateMngr.getInstance().checkUpdateByUser()
            }

            // Non-general channels with an unexpired guard check for updates and open permission
            // setup if needed; general channel or an expired guard goes to the uninstall screen.
            SettingsBean.check -> {
                if (!ChannelConfig.isGeneralChannel
                    && !UpdateMngr.isGuardExpire
                ) {
                    UpdateMngr.getInstance().checkUpdateByUser()
                    if (SystemUtils.clientStatusHelper.needsPermissionSetting(P4buApplication.context)) {
                        SetPermissionActivity.start(
                            P4buApplication.context,
                            false,
                            "$tag check"
                        )
                    }
                } else {
                    UninstallActivity.launch(P4buApplication.context)
                }
            }

            SettingsBean.lincesen -> {
                startActivity(
                    Intent(
                        this,
                        PrivacyAgreementActivity::class.java
                    )
                )
            }

            SettingsBean.customerservice -> {
                CustomerServiceHelper.open(this)
            }

            SettingsBean.about -> {
                val containerId = R.id.fl_container
                if (findViewById<View>(containerId) != null) {
                    showFragment(findFragment(AboutFragment::class.java))
                } else {
                    SimpleSettingsSubActivity.launch(this, settingsBean)
                }
                return true
            }

            SettingsBean.storage -> {
                StorageManagerActivity.start(this)
            }
        }
        return false
    }

    /**
     * All entry points start the activity from the accessibility service, not the caller's
     * context.
     */
    companion object {
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun launch(context: Context, fromLauncherIcon: Boolean = false) {
            start(fromLauncherIcon)
        }

        @SuppressLint("InlinedApi")
        @Suppress("NAME_SHADOWING")
        private fun start(fromLauncherIcon: Boolean = false) {
            val service = AccessibilityServiceHolder.getService()
            val intent = Intent(service, SimpleSettingsActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // New task is required because the starting context is a service; excluded from
            // recents keeps this screen out of the task switcher.
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            intent.putExtra("fromlaunchericon", fromLauncherIcon)
            service.startActivity(intent)
        }

        /**
         * General channel shows the uninstall screen for the package directly; other channels
         * queue a tip, wait millis, then open settings.
         */
        @Suppress("NAME_SHADOWING")
        fun startForPackage(
            context: Context,
            fromLauncherIcon: Boolean,
            millis: Long,
            packageName: String
        ) {
            if (ChannelConfig.isGeneralChannel) {
                UninstallActivity.showUninstallDialog(packageName)
            } else {
                MainScope().launch(Dispatchers.Main) {
                    // The manager package gets its own uninstall message; any other package gets
                    // its app name in brackets before the generic text.
                    val tip = if (packageName == "com.briteto.manager") {
                        ResourceUtils.getAppString(R.string.txt_manager_uninstall)
                    } else {
                        "[${
                            ApplicationUtils.instance.getAppNamePackageName(packageName)
                        }] " + ResourceUtils.getAppString(
                            R.string.txt_app_uninstall
                        )
                    }
                    TipQueue.addItemOrigin(tip)
                    // The delay runs on the main dispatcher without blocking; a failed start is
                    // only printed, so the tip stays queued either way.
                    delay(millis)
                    runCatching {
                        start(fromLauncherIcon)
                    }.onFailure { it.printStackTrace() }
                }
            }
        }
    }

    /**
     * Permission results are accepted and ignored; the request in initView does not wait on them.
     */
    class RequestPermissionCallback : OnPermissionCallback {
        override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
        }

        override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
        }
    }
}
