package appinfo

import com.briteto.p4bu.ii.lib.entities.UserAppTable
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.setting.bean.AppManagerBean

/**
 * The apps on the device as the app manager and the launcher see them: every launchable app, the
 * user's apps of the current mode and the apps sent for approval that are not answered yet.
 */
class AppInfoRepository private constructor() {

    /** The installed packages among the current mode's user app rows. */
    @JvmField
    @Volatile
    var mUserAppList: List<AppManagerBean> = emptyList()

    @Volatile
    private var waitApprovalList: List<AppManagerBean> = emptyList()

    /** Every local app with a launcher entry, read from the package manager on each call. */
    val allApps: List<AppManagerBean>
        get() = ApplicationUtils.instance.getAllPackageNameList().map { toBean(it) }

    /** The apps waiting for approval, as the launcher's callbacks read them. */
    fun getAppList(): List<AppManagerBean> = waitApprovalList

    /** The system apps among the local apps with a launcher entry. */
    fun getSystem(): List<AppManagerBean> = allApps.filter { it.system }

    fun getWaitApprovalList(): List<AppManagerBean> = waitApprovalList

    fun setUserAppTables(tables: List<UserAppTable>?) = updateUserApps(tables)

    /**
     * Replaces both lists from the user app rows. A row without an ApplicationId was recorded when
     * its app was sent for approval, so until the answer gives it an id the app is waiting.
     */
    @Synchronized
    fun updateUserApps(tables: List<UserAppTable>?) {
        val rows = tables.orEmpty().filter { !it.PackageName.isNullOrEmpty() }
        mUserAppList = rows.map { it.PackageName }.distinct().filter { ApplicationUtils.isPackageInstalled(it) }.map { toBean(it) }
        waitApprovalList = rows.filter { it.ApplicationId.isNullOrEmpty() }.map { it.PackageName }.distinct().map { toBean(it) }
        LogUtils.d("P4buAppInfoRepository", "updateUserApps users=${mUserAppList.size} waitApproval=${waitApprovalList.size}")
    }

    private fun toBean(packageName: String): AppManagerBean {
        val packageInfo = ApplicationUtils.instance.getPackageInfo(packageName)
        return AppManagerBean().apply {
            pkgName = packageName
            label = ApplicationUtils.instance.getAppNamePackageName(packageName)
            drawable = packageInfo?.applicationInfo?.loadIcon(LogUtils.context.packageManager)
            system = ApplicationUtils.isSystemApp(packageInfo)
        }
    }

    /** The navigation bar is hidden by a command, so the app in front is kept there. */
    @Volatile
    var navigationBarHidden: Boolean = false

    companion object {
        @JvmField
        val instance = AppInfoRepository()

        @JvmStatic
        fun getInstance(): AppInfoRepository = instance
    }
}
