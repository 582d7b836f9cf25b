/*
 * Shows installed apps in a list with all, system and user tabs, and offers uninstall from the
 * user tab. initView binds the views, wires the click listeners and picks the starting tab. It
 * then calls refreshData and registers on EventBus. refreshData refills the shared apps list from
 * the selected filterType, highlights the active tab and hands the same list to the adapter. Item
 * clicks index back into that list. Package-removed events refresh it on the main thread, and
 * onDestroy unregisters from EventBus.
 */
package com.briteto.p4bu.setting.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.briteto.p4bu.common.base.BaseFragment
import com.briteto.p4bu.core.ChannelConfig
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.core.lib.data.MemoryDb
import com.briteto.p4bu.core.lib.data.PackageEvent
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.app.managers.ApkManager
import com.briteto.p4bu.setting.adapter.AppManagerListAdapter
import com.briteto.p4bu.setting.bean.AppManagerBean
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import app.ui.util.ResourceUtils
import appinfo.AppInfoRepository
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * APP管理界面
 */
class MyAppFragment : BaseFragment(LayoutIds.fragmentMyApp) {

    /**
     * The tab and list views stay null until initView finds them, so every use goes through a safe
     * call.
     */
    private var tabAll: TextView? = null
    private var tabSystem: TextView? = null
    private var tabUser: TextView? = null
    private var recyclerView: RecyclerView? = null
    private var adapter = AppManagerListAdapter()
    /**
     * The adapter is given this same list instance, so click positions index into it; refreshData
     * clears and refills it in place instead of replacing it.
     */
    private var apps = ArrayList<AppManagerBean>()
    /**
     * Selects the tab: 0 all, 1 system, 2 user. Any other value leaves apps unchanged and no tab
     * highlighted.
     */
    private var filterType: Int = 1  // 2:User

    private fun onAppItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        // The position comes from the adapter, whose data is this list, so both share the same
        // index.
        val app = apps[position]

        // Lifts the uninstall block on the package first, then uninstalls it through the MDM
        // manager.
        fun uninstallApp(dialog: DialogInterface?, which: Int) {
            P4buApplication.iMdmManager.setApplicationUninstallBlocked(app.pkgName, false)
            P4buApplication.iMdmManager.uninstallApk(app.pkgName)
        }

        // Lifts the uninstall block the same way, then hands the removal to
        // ApplicationUtils.requestUninstallAPK instead of the MDM manager.
        fun requestUninstallApp(dialog: DialogInterface?, which: Int) {
            P4buApplication.iMdmManager.setApplicationUninstallBlocked(app.pkgName, false)
            ApplicationUtils.requestUninstallAPK(app.pkgName)
        }

        // The dialog appears only on the user tab, where refreshData marks every entry
        // enableUnInstall; clicks on other tabs do nothing.
        if (filterType == 2 && app.enableUnInstall) {
            val builder = AlertDialog.Builder(mContext)
                .setTitle(ResourceUtils.getFragmentString(this, StringIds.uninstallDialogTitle) + " " + app.label)
                .setPositiveButton(ResourceUtils.getFragmentString(this, StringIds.uninstallDialogPositive)) { dialog, which ->
                    uninstallApp(
                        dialog,
                        which
                    )
                }
                .setNegativeButton(ResourceUtils.getFragmentString(this, StringIds.uninstallDialogNegative)) { dialog, which ->
                    requestUninstallApp(
                        dialog,
                        which
                    )
                }
            val dialog = builder.create()
            dialog.show()
        }
    }

    private fun onTabAllClick(v: View?) {
        filterType = 0
        refreshData()
    }

    private fun onTabSystemClick(v: View?) {
        filterType = 1
        refreshData()
    }

    private fun onTabUserClick(v: View?) {
        filterType = 2
        refreshData()
    }

    private fun refreshData() {
        LogUtils.v("P4buMyAppManager", "initData type=$filterType")
        // Every tab is reset to grey regular text first, so only the one the when branch styles
        // stays highlighted.
        tabAll?.setTextColor(Color.parseColor("#ff333333"))
        tabAll?.typeface = Typeface.DEFAULT
        tabSystem?.setTextColor(Color.parseColor("#ff333333"))
        tabSystem?.typeface = Typeface.DEFAULT
        tabUser?.setTextColor(Color.parseColor("#ff333333"))
        tabUser?.typeface = Typeface.DEFAULT

        when (filterType) {
            0 -> {
                apps.clear()
                apps.addAll(AppInfoRepository.getInstance().allApps)
                tabAll?.setTextColor(Color.parseColor("#ff02A2F7"))
                tabAll?.typeface = Typeface.DEFAULT_BOLD
            }
            1 -> {
                apps.clear()
                apps.addAll(AppInfoRepository.getInstance().getSystem())
                tabSystem?.setTextColor(Color.parseColor("#ff02A2F7"))
                tabSystem?.typeface = Typeface.DEFAULT_BOLD
            }
            2 -> {
                // User Apps
                apps.clear()

                // Installed non-system packages to disable that are in neither user app pool
                val disableApps = ApkManager.instance.needDisablePackages.filter {
                    // A package is kept only when neither MemoryDb pool lists it; a
                    // needDisablePackages entry found in the free pool, for example, is dropped
                    // here.
                    !(MemoryDb.getFreeUserAppPoolPackageNames().contains(it) || MemoryDb.getControlUserAppPoolPackageNames().contains(it))
                }.filter {
                    !ApplicationUtils.isSystemApp(it)
                }.filter {
                    // Only installed non-system packages get past these filters, so getPackageInfo
                    // below looks up a package that is present.
                    ApplicationUtils.isPackageInstalled(it)
                }.map {
                    val item = AppManagerBean()
                    val packageInfo = ApplicationUtils.instance.getPackageInfo(it)
                    item.system = true
                    item.pkgName = it
                    // When packageInfo is null, Kotlin's toString on null makes the label the text
                    // "null" and the icon stays null.
                    item.label = packageInfo?.applicationInfo?.loadLabel(P4buApplication.context.packageManager).toString()
                    item.drawable = packageInfo?.applicationInfo?.loadIcon(P4buApplication.context.packageManager)
                    item
                }

                apps.addAll(disableApps)
                apps.forEach {
                    // Every entry shown on the user tab becomes eligible for the uninstall dialog
                    // in onAppItemClick.
                    it.enableUnInstall = true
                }
                tabUser?.setTextColor(Color.parseColor("#ff02A2F7"))
                tabUser?.typeface = Typeface.DEFAULT_BOLD
            }
        }
        // The same list instance goes to the adapter on every refresh.
        adapter.setNewData(apps)
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // The isRegistered check keeps unregister from running when registration in initView
            // never happened.
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(packageEvent: PackageEvent) {
        LogUtils.v("P4buMyAppManager", "onEvent $packageEvent")
        // Only removals trigger a refresh; other package actions are just logged.
        if (packageEvent.action == Intent.ACTION_PACKAGE_REMOVED) {
            refreshData()
        }
    }

    override fun initView() {
        try {
            recyclerView = findView(ViewIds.appList) as RecyclerView?
            tabAll = findView(ViewIds.tabAll) as? TextView
            tabSystem = findView(ViewIds.tabSystem) as? TextView
            tabUser = findView(ViewIds.tabUser) as? TextView
            recyclerView?.apply {
                layoutManager = LinearLayoutManager(this@MyAppFragment.context).apply {
                    orientation = RecyclerView.VERTICAL
                }
            }
            recyclerView?.adapter = adapter
            adapter.setOnItemClickListener { adapter, view, position ->
                onAppItemClick(adapter, view, position)
            }

            tabAll?.setOnClickListener { onTabAllClick(it) }
            tabSystem?.setOnClickListener { onTabSystemClick(it) }
            tabUser?.setOnClickListener { onTabUserClick(it) }
            // In local test mode the system and user tabs are hidden, and the start filter below
            // falls back to 0 (all) instead of 1 (system).
            tabSystem?.visibility = if (!ChannelConfig.isLocalTestMode) View.VISIBLE else View.GONE
            tabUser?.visibility = if (!ChannelConfig.isLocalTestMode) View.VISIBLE else View.GONE


            filterType = if (ChannelConfig.isLocalTestMode) 0 else 1
            refreshData()
        } catch (e: Throwable) {
            e.printStackTrace()
            LogUtils.e("MyAppFragment", "initView throwable = $e")
        }
        // Registration sits in its own try, so it still runs when view setup above throws.
        try {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    companion object
}
