package com.briteto.p4bu.deviceanduser

import app.resources.StringIds
import app.ui.util.ResourceUtils
import com.briteto.p4bu.command.mainhub.MainHubClient
import com.briteto.p4bu.common.utils.GsonUtil
import com.briteto.p4bu.common.utils.SystemUtils
import com.briteto.p4bu.common.utils.ToastUtils
import com.briteto.p4bu.core.ChannelConfig
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.deviceanduser.model.AppCloudModel
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.log.devicestate.DeviceStateModel
import report.ReportHelper
import device.DeviceFlags
import storage.PathUtils
import download.Downloader
import download.Downloader.Companion.ProgressListener
import flowutil.collectCatching
import java.io.File

class UpdateMngr {

    class ManagerPluginUpdate(
        private val packageName: String,
        private val downloadUrl: String,
        private val appCodeName: String,
        private val appCode: Long
    ) {
        suspend fun run() {
            try {
                LogUtils.d(TAG, "updateWithInfo packageName=${packageName},downloadUrl=${downloadUrl},appCodeName=${appCodeName},appCode=${appCode}")
                if(downloadUrl.isNotEmpty() && appCode > 0){

                    if("com.briteto.manager" == packageName){
                        val versionCodeName: String = appCode.toString()
                        val context = P4buApplication.context
                        val currentVersionCode = ApplicationUtils.instance.getVersionCodePackageName(packageName)
                        if( currentVersionCode >= appCode){
                            MainHubClient.instance().sendMessage(ResourceUtils.getAppString(StringIds.alreadyLatestVersion))
                            ToastUtils.show(ResourceUtils.getAppString(StringIds.alreadyLatestVersion))
                            return
                        }
                        val msg = context.getString(StringIds.updateVersionFormat, UpdateMngr.getVersionCode().toString(), versionCodeName)
                        LogUtils.d(TAG, "$packageName $msg")

                        if (ChannelConfig.isNotDeviceOwner()) {
                            // 息屏不允许更新静默安装 , 检查当前是否处于息屏
                            val isLock = DeviceStateModel.getModel().isSystemScreenLockNow()
                            val isScreenOn = DeviceStateModel.getModel().isScreenOnNow()
                            if (isLock || !isScreenOn) {   // 当前处于锁屏界面 不更新
                                LogUtils.e(TAG, "息屏不检查更新 ,isSystemScreenLock = $isLock, isScreenOn=$isScreenOn")
                                MainHubClient.instance().sendMessage("孩子端当前处于息屏不检查更新")
                                return
                            }
                        }


                        ToastUtils.show( P4buApplication.context.resources.getText(StringIds.downloadStarted).toString())
                        // 开始下载
                        val apkPath = PathUtils.getApkPath(packageName)
                        val toDelete = File(apkPath)
                        LogUtils.e(TAG, "管控插件开始下载 , remoteVersionCode=${appCode},versionCode = $currentVersionCode,toDelete.exists() = ${toDelete.exists()}")
                        //delete old app first
                        toDelete.delete()
                        // 开始下载最新的manager版本
                        Downloader.download(downloadUrl,
                            apkPath,
                            ManagerPluginProgressListener())
                            // a failed download removes the partial file and reports the error
                            .collectCatching { e ->
                                onDownloadFailure(toDelete, e)
                            }

                        LogUtils.d(TAG, "管控插件下载结束  toDelete.exists() = ${toDelete.exists()}")

                        if (toDelete.exists()) {
                            ToastUtils.show( P4buApplication.context.resources.getText(StringIds.downloadCompleted).toString())
                            val packageInstaller = P4buApplication.iMdmManager
                            packageInstaller.installApk(packageName, toDelete.absolutePath, downloadUrl)
                            LogUtils.d(TAG, "install new version manager apk.")
                        }
                    } else {
                        ToastUtils.show( ResourceUtils.getAppString(StringIds.updateInfoInvalid))
                    }
                }else {
                    ToastUtils.show( ResourceUtils.getAppString(StringIds.updateInfoInvalid))
                }
            } catch (throwable: Throwable) {
                LogUtils.i(TAG, "updateWithInfo throwable = $throwable")
            }

        }

        private fun onDownloadFailure(toDelete: File, e: Throwable) {
            toDelete.delete()
            LogUtils.e(TAG, "管控插件下载失败..  e = $e")
            MainHubClient.instance().sendMessage(ResourceUtils.getAppString(StringIds.downloadFailed) + ":" + e.localizedMessage)
            ToastUtils.show( ResourceUtils.getAppString(StringIds.downloadFailed) + ":" + e.localizedMessage )
        }

        class ManagerPluginProgressListener : ProgressListener {
            override fun onProgress(progress: Int) {
                ToastUtils.showProgress(ResourceUtils.getAppString(StringIds.downloadingProgress) + "$progress%" )
            }
        }

    }

    class ToastProgressReporter : ProgressListener {
        override fun onProgress(progress: Int) {
            ToastUtils.showProgress(ResourceUtils.getAppString(StringIds.downloadingProgress) + "$progress%" )
        }
    }

    class AppstoreUpdateWithInfo(private val appInfo: String,
                                 private val manager: UpdateMngr
    ) {
        fun run() {
            try {
                if (ChannelConfig.isNotDeviceOwner()) {
                    // 息屏不允许更新静默安装 , 检查当前是否处于息屏
                    val isLock = DeviceStateModel.getModel().isSystemScreenLockNow()
                    val isScreenOn = DeviceStateModel.getModel().isScreenOnNow()
                    if (isLock || !isScreenOn) {   // 当前处于锁屏界面 不更新
                        LogUtils.e(TAG, "updateInAppstoreWithInfo 息屏不检查更新 ,isSystemScreenLock = $isLock, isScreenOn=$isScreenOn")
                        MainHubClient.instance().sendMessage("孩子端当前处于息屏不检查更新")
                        return
                    }
                }
                val appCloudModel = GsonUtil.fromJson(appInfo, AppCloudModel::class.java)
                if (appCloudModel == null) {
                    MainHubClient.instance().sendMessage("孩子端更新失败：数据解析失败")
                    return
                }
                val currentVersionCode = ApplicationUtils.instance.getVersionCodePackageName(appCloudModel.PackageName)
                LogUtils.d(TAG, "updateInAppstoreWithInfo  = $appInfo,currentVersionCode = $currentVersionCode")

                if (DeviceFlags.isHuawei() && ApplicationUtils.isPackageInstalled("com.huawei.appmarket")) {
                    handleStoreUpdate(
                        manager,
                        "com.huawei.appmarket",
                        appCloudModel.HuaweiUrl,
                        appCloudModel.HuaweiVersion,
                        appCloudModel,
                        currentVersionCode
                    )
                } else if(DeviceFlags.isHonor() && ApplicationUtils.isPackageInstalled("com.hihonor.appmarket")){
                    handleStoreUpdate(
                        manager,
                        "com.hihonor.appmarket",
                        appCloudModel.HonorUrl,
                        appCloudModel.HonorVersion,
                        appCloudModel,
                        currentVersionCode
                    )
                }else if(DeviceFlags.isHonor() && ApplicationUtils.isPackageInstalled("com.huawei.appmarket")){
                    handleStoreUpdate(
                        manager,
                        "com.huawei.appmarket",
                        appCloudModel.HuaweiUrl,
                        appCloudModel.HuaweiVersion,
                        appCloudModel,
                        currentVersionCode
                    )
                }else if (DeviceFlags.isXiaomi() && ApplicationUtils.isPackageInstalled("com.xiaomi.market") ){
                    handleStoreUpdate(
                        manager,
                        "com.xiaomi.market",
                        appCloudModel.XiaomiUrl,
                        appCloudModel.XiaomiVersion,
                        appCloudModel,
                        currentVersionCode
                    )
                }else if (DeviceFlags.isOppo() && ApplicationUtils.isPackageInstalled("com.heytap.market")){
                    handleStoreUpdate(
                        manager,
                        "com.heytap.market",
                        appCloudModel.OppoUrl,
                        appCloudModel.OppoVersion,
                        appCloudModel,
                        currentVersionCode
                    )
                } else if (DeviceFlags.isOppo() && ApplicationUtils.isPackageInstalled("com.oppo.market")){
                    handleStoreUpdate(
                        manager,
                        "com.oppo.market",
                        appCloudModel.OppoUrl,
                        appCloudModel.OppoVersion,
                        appCloudModel,
                        currentVersionCode
                    )
                } else if(DeviceFlags.isVivo() && ApplicationUtils.isPackageInstalled("com.bbk.appstore") ){
                    handleStoreUpdate(
                        manager,
                        "com.bbk.appstore",
                        appCloudModel.VivoUrl,
                        appCloudModel.VivoVersion,
                        appCloudModel,
                        currentVersionCode
                    )
                } else if(ApplicationUtils.isPackageInstalled("com.hihonor.appmarket")) {
                    handleStoreUpdate(
                        manager,
                        "com.hihonor.appmarket",
                        appCloudModel.HonorUrl,
                        appCloudModel.HonorVersion,
                        appCloudModel,
                        currentVersionCode
                    )
                }else if (ApplicationUtils.isPackageInstalled("com.xiaomi.market") ){
                    handleStoreUpdate(
                        manager,
                        "com.xiaomi.market",
                        appCloudModel.XiaomiUrl,
                        appCloudModel.XiaomiVersion,
                        appCloudModel,
                        currentVersionCode
                    )
                }else if (ApplicationUtils.isPackageInstalled("com.heytap.market")){
                    handleStoreUpdate(
                        manager,
                        "com.heytap.market",
                        appCloudModel.OppoUrl,
                        appCloudModel.OppoVersion,
                        appCloudModel,
                        currentVersionCode
                    )
                } else if (ApplicationUtils.isPackageInstalled("com.oppo.market")){
                    handleStoreUpdate(
                        manager,
                        "com.oppo.market",
                        appCloudModel.OppoUrl,
                        appCloudModel.OppoVersion,
                        appCloudModel,
                        currentVersionCode
                    )
                } else if(ApplicationUtils.isPackageInstalled("com.bbk.appstore") ){
                    handleStoreUpdate(
                        manager,
                        "com.bbk.appstore",
                        appCloudModel.VivoUrl,
                        appCloudModel.VivoVersion,
                        appCloudModel,
                        currentVersionCode
                    )
                }else if(ApplicationUtils.isPackageInstalled("com.huawei.appmarket")  ){
                    handleStoreUpdate(
                        manager,
                        "com.huawei.appmarket",
                        appCloudModel.HuaweiUrl,
                        appCloudModel.HuaweiVersion,
                        appCloudModel,
                        currentVersionCode
                    )
                }else{
                    handleStoreUpdate(
                        manager,
                        "",
                        InstallInApp,
                        appCloudModel.VersionCode,
                        appCloudModel,
                        currentVersionCode
                    )
                }
            } catch (throwable: Throwable) {
                LogUtils.i(TAG, "updateInAppstoreWithInfo throwable = $throwable")
            }
        }
    }

    companion object {
        const val InstallInApp = "InstallInApp"
        fun handleStoreUpdate(
            manager: UpdateMngr,
            pkg: String,
            deeplink: String,
            versionCode: String,
            appCloudModel: AppCloudModel,
            currentVersionCode: Long
        ) {

        }
    }

    class DesktopProgressListener : ProgressListener {
        override fun onProgress(progress: Int) {
            ReportHelper.reportProgress("桌面", progress)
        }
    }

    class LoginProgressListener : ProgressListener {
            override fun onProgress(progress: Int) {
                ReportHelper.reportProgress("登录", progress)
            }
        }

    class MiddleDesktopDownloadProgress : ProgressListener {
        override fun onProgress(progress: Int) {
            ToastUtils.showProgress("中间桌面下载中..." + progress + "%"  )
        }

    }

    class HomeModeDesktopProgressListener : ProgressListener {
        override fun onProgress(progress: Int) {
            ReportHelper.reportProgress("在家模式桌面", progress)
        }
    }
    class ProgressToastListener : ProgressListener {
        override fun onProgress(progress: Int) {
            ToastUtils.showProgress( ResourceUtils.getAppString(StringIds.downloadingProgress) + "$progress%")
        }

    }

    class NoOpMessageListener : UpdateHelper.MessageListener {
        override fun onError(stage: Int, message: String) {}
        override fun onInfo(message: String) {}
    }

    class LicenseExpiredToast {
        operator fun invoke(): Boolean {
            return SystemUtils.showNotice( P4buApplication.context, "\u8bb8\u53ef\u8bc1\u5df2\u8fc7\u671f 520")
        }
    }

    class LicenseExpiredNotice {
        operator fun invoke(): Boolean {
            return SystemUtils.showNotice( P4buApplication.context, "\u8bb8\u53ef\u8bc1\u5df2\u8fc7\u671f 520")
        }
    }

    class LicenseNotFoundToast {
        operator fun invoke(): Boolean {
            return SystemUtils.showNotice( P4buApplication.context, "Update 许可证不存在 512")
        }
    }
}
