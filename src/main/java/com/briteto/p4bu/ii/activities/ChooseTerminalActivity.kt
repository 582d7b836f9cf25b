/*
 * Lets the user choose whether this device belongs to the parent or to the child. The parent
 * button asks for confirmation, then opens an installed parent app or routes to an app store or a
 * download page. The child button, after an age choice on the overseas edition, stores the child
 * choice in a preference, hands off to SystemUtils.proceed and finishes. initView also starts the
 * hub connection, and the lifecycle callbacks are reported to ActivityTracker.
 */
package com.briteto.p4bu.ii.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Button

import androidx.core.net.toUri

import com.briteto.p4bu.appsetting.AppSetting
import com.briteto.p4bu.common.utils.PreferenceDelegate
import com.briteto.p4bu.common.utils.SystemUtils
import com.briteto.p4bu.common.utils.ToastUtils
import com.briteto.p4bu.core.ApiUrls
import com.briteto.p4bu.core.ChannelConfig
import com.briteto.p4bu.core.lib.data.RecentAppsEvent
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.log.uselog.DeviceUseLogger
import com.briteto.p4bu.log.uselog.DeviceUseType

import app.hub.HubConnectionController
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import base.BaseActivity
import device.DeviceFlags
import dialog.showChoiceDialog
import app.ui.util.ResourceUtils
import tracker.ActivityTracker

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChooseTerminalActivity : BaseActivity(LayoutIds.activity_choose_terminal) {

    companion object {
        private const val TAG = "ChooseTerminalActivity"
        /**
         * NEW_TASK is added because the context may not be an activity. The use-log entry is
         * recorded right after the launch request.
         */
        fun start(context: Context) {
            val intent = Intent(context, ChooseTerminalActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            DeviceUseLogger.record(DeviceUseType.StartActivity, "ChooseTerminalActivity" ,"initView 选择家长还是孩子")
        }

        /**
         * The value passed is true except on a general channel where ChannelConfig.enabled is
         * true.
         */
        private val chooseTerminalChildSetting =
            PreferenceDelegate("chooseTerminalChild", !ChannelConfig.isGeneralChannel || !ChannelConfig.enabled)

        /**
         * Backed by the preference above and set to true in completeSetup.
         */
        var chooseTerminalChild: Boolean by chooseTerminalChildSetting
    }

    override fun initView() {
        findViewById<Button>(ViewIds.btn_parent)!!.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(ResourceUtils.getAppString(StringIds.parent_dialog_title))
                .setNegativeButton(ResourceUtils.getAppString(StringIds.cancel)) { dialog, which ->
                    dialog.dismiss()
                }
                .setPositiveButton(ResourceUtils.getAppString(StringIds.confirm)) { dialog, which ->
                    dialog.dismiss()
                    // The dialog only gates this call; cancel just dismisses it.
                    openAppStore(this)
                }
                .create()
                .show()
        }

        findViewById<Button>(ViewIds.btn_child)!!.setOnClickListener {
            // Only the overseas edition asks for an age before setup completes.
            if (ChannelConfig.isOverseasEdition){
                showAgePicker()
            }else{
                completeSetup()
            }
        }

        HubConnectionController.instance.start()
    }

    private fun showAgePicker() {

        // Labels run from oldest to youngest, and each stores a plain age, with 19 for the 18+
        // label and 2 for the under-3 label.
        val ageOptionLists = listOf(
                Pair("18+", 19),
                Pair("18", 18),
                Pair("17", 17),
                Pair("16", 16),
                Pair("15", 15),
                Pair("14", 14),
                Pair("13", 13),
                Pair("12", 12),
                Pair("11", 11),
                Pair("10", 10),
                Pair("9", 9),
                Pair("8", 8),
                Pair("7", 7),
                Pair("6", 6),
                Pair("5", 5),
                Pair("4", 4),
                Pair("3", 3),
                Pair("<3", 2)
        )

        // Labels are copied in the same order, so a dialog index maps straight back into
        // ageOptionLists.
        val ageStrs = mutableListOf<String>()

        for (ageOption in ageOptionLists){
            ageStrs.add(ageOption.first)
        }

        // The age is saved before completeSetup runs. For example, picking the first label stores
        // 19.
        showChoiceDialog(ResourceUtils.getAppString(StringIds.choose_age), ageStrs) {
                index: Int, choice: CharSequence ->
            AppSetting.BindChildAgeSetting.instance.value = ageOptionLists[index].second
            completeSetup()
        }
    }

    /**
     * The order is: set the preference, call proceed, then finish this screen.
     */
    private fun completeSetup() {
        chooseTerminalChild = true
        SystemUtils.proceed(this, "ChooseTerminalActivity initView 选择孩子端")
        finish()
    }

    /**
     * Tries the first installed parent package through its app link, then through its launcher
     * entry. When no parent package is installed, it uses the Play Store on the overseas edition,
     * the download page in production, and otherwise a device-specific market, with the download
     * page as the last fallback. Each route returns once it has been tried.
     */
    fun openAppStore(activity: Activity) {
        // firstOrNull keeps list order, so the earliest installed entry of getParentPackages wins.
        // When none is installed, the default parent package name is used for store lookups.
        val installedParentPackage = ApiUrls.INSTANCE.getParentPackages().firstOrNull(ApplicationUtils.Companion::isPackageInstalled)
        val appPackage = installedParentPackage ?: ApiUrls.INSTANCE.getParentPackage()

        if (installedParentPackage != null) {
            try {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    // setPackage pins the link to the installed parent app, so no other handler
                    // can take it.
                    setData(ApiUrls.INSTANCE.getFdParentBaseUrl().toUri())
                    setPackage(installedParentPackage)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(intent)
                return
            } catch (appLinkException: Throwable) {
                try {
                    val launchIntent = packageManager.getLaunchIntentForPackage(installedParentPackage)
                        ?: error("No launcher activity: $installedParentPackage")
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(launchIntent)
                    return
                } catch (launcherException: Throwable) {
                    ToastUtils.show(ResourceUtils.getAppString(StringIds.open_failed))
                    LogUtils.e(
                        TAG,
                        "startParent package=$installedParentPackage, appLinkError=$appLinkException, launcherError=$launcherException"
                    )
                    return
                }
            }
        }

        // The overseas edition tries the Play Store app and then the web listing, and it returns
        // either way.
        if (ChannelConfig.isOverseasEdition) {
            try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${appPackage}"))
                intent.setPackage("com.android.vending")
                activity.startActivity(intent)
            } catch (e: Exception) {
                ToastUtils.show("Please install in Google Play.")
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${appPackage}"))
                    activity.startActivity(intent)
                }catch (e: Exception) {
                    ToastUtils.show("Please install in Google Play.")
                }
            }
            return
        } else if (ApiUrls.INSTANCE.isProduction()) {
            openParentDownloadPage()
            return
        }

        var marketPackage = ""
        if (ChannelConfig.isOverseasEdition && ApplicationUtils.isPackageInstalled("com.android.vending")) {
            marketPackage = "com.android.vending"
        } else if (DeviceFlags.isHuawei() && ApplicationUtils.isPackageInstalled("com.huawei.appmarket")) {
            marketPackage = "com.huawei.appmarket"
        } else if (DeviceFlags.isHonor() && ApplicationUtils.isPackageInstalled("com.hihonor.appmarket")) {// 华为 荣耀商店
            marketPackage = "com.hihonor.appmarket"
        } else if (DeviceFlags.isHonor() && ApplicationUtils.isPackageInstalled("com.huawei.appmarket")) {// 华为 华为商店
            marketPackage = "com.huawei.appmarket"
        } else if (DeviceFlags.isXiaomi() && ApplicationUtils.isPackageInstalled("com.xiaomi.market")) {// 小米
            marketPackage = "com.xiaomi.market"
        } else if (DeviceFlags.isOppo() && ApplicationUtils.isPackageInstalled("com.heytap.market")) {// OPPO
            marketPackage = "com.heytap.market"
        } else if (DeviceFlags.isOppo() && ApplicationUtils.isPackageInstalled("com.oppo.market")) {// oppo2
            marketPackage = "com.oppo.market"
        } else if (DeviceFlags.isVivo() && ApplicationUtils.isPackageInstalled("com.bbk.appstore")) {// vivo
            marketPackage = "com.bbk.appstore"
        } else if (ApplicationUtils.isPackageInstalled("com.huawei.appmarket")) {
            marketPackage = "com.huawei.appmarket"
        } else if (ApplicationUtils.isPackageInstalled("com.hihonor.appmarket")) {// 华为 荣耀商店
            marketPackage = "com.hihonor.appmarket"
        } else if (ApplicationUtils.isPackageInstalled("com.xiaomi.market")) {// 小米
            marketPackage = "com.xiaomi.market"
        } else if (ApplicationUtils.isPackageInstalled("com.heytap.market")) {// OPPO
            marketPackage = "com.heytap.market"
        } else if (ApplicationUtils.isPackageInstalled("com.oppo.market")) {// oppo2
            marketPackage = "com.oppo.market"
        } else if (ApplicationUtils.isPackageInstalled("com.bbk.appstore")) {// vivo
            marketPackage = "com.bbk.appstore"
        }
        // If nothing handles the market link, the download page opens instead.
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setData("market://details?id=${appPackage}".toUri())
                if (marketPackage.isNotEmpty()) {
                    setPackage(marketPackage)
                }
            }
            startActivity(intent)
        } catch (e: Exception) {
            LogUtils.e(TAG, "market open fail marketPackage=$marketPackage, exception=$e")
            openParentDownloadPage()
        }
    }

    /**
     * Last fallback: a failure here only logs and shows a toast.
     */
    private fun openParentDownloadPage() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, ApiUrls.INSTANCE.getParentPageUrl().toUri()))
        } catch (e: Throwable) {
            LogUtils.e(TAG, "open parent download page failed: $e")
            ToastUtils.show(ResourceUtils.getAppString(StringIds.open_failed))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: RecentAppsEvent) {
        // 不做处理
    }


    /**
     * 处理 activity 交互的 code
     * */
    override fun onPause() {
        // Each lifecycle hook calls super first and then reports this activity to ActivityTracker.
        super.onPause()
        ActivityTracker.instance.onPaused(this)
    }

    override fun onResume() {
        super.onResume()
        ActivityTracker.instance.onResumed(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        ActivityTracker.instance.onFocusChanged(hasFocus, this)
    }
}
