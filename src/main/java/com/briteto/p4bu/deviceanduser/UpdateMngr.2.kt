package com.briteto.p4bu.deviceanduser

import com.briteto.p4bu.command.mainhub.MainHubSender
import com.briteto.p4bu.common.utils.GsonUtils
import com.briteto.p4bu.common.utils.ToastUtils
import com.briteto.p4bu.core.ChannelConfig
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import com.briteto.p4bu.log.devicestate.DeviceStateModel
import com.briteto.p4bu.strategy.manager.FixesMngr
import coroutine.awaitWithError
import download.FileDownloader
import app.ui.util.ResourceUtils
import app.resources.StringIds
import sync.LogSyncManager
import java.io.File

class UpdateMngr {
    private suspend fun installTask(info: String) {
        try {
            val update: FixesMngr.FixesResponse.AutoInstall = GsonUtils.json2Bean(
                info, FixesMngr.FixesResponse.AutoInstall::class.java
            )

            val packageName: String = update.packageName
            val downloadUrl: String = update.downloadUrl
            val remoteVersionCode: Long = update.code
            val appCodeName = update.codeName
            LogUtils.d(
                TAG, "updateWithInfo packageName=" + packageName + ",downloadUrl=" + downloadUrl
                        + ",appCodeName=" + appCodeName + ",appCode=" + remoteVersionCode
            )

            if (downloadUrl.isNotEmpty() && remoteVersionCode > 0) {
                if (packageName == P4buApplication.context.getPackageName()) {
                    //管控更新自己，这里做一些版本号判断
                    val strRemoteCode = remoteVersionCode.toString()
                    val versionCode =
                        ApplicationUtils.instance.getVersionCodePackageName(P4buApplication.context.getPackageName())
                    val strCode = versionCode.toString()
                    var check = false
                    if (strCode.length != strRemoteCode.length) {
                        ToastUtils.showToast(ResourceUtils.getAppString(StringIds.UPDATE_CONFIG_INVALID))
                        LogUtils.e(TAG, "配置版本错误，不更新")
                        check = true
                    } else {
                        if (strRemoteCode.length == 9) {
                            val tmp0: String = strCode.substring(0, 1)
                            val tmp1: String = strRemoteCode.substring(0, 1)
                            if (tmp0 != tmp1) {
                                ToastUtils.showToast(ResourceUtils.getAppString(StringIds.UPDATE_CONFIG_INVALID))
                                LogUtils.e(TAG, "守护版本错误，不更新")
                                check = true
                            }
                        } else if (strRemoteCode.length == 10) {
                            val tmp0: String = strCode.substring(0, 2)
                            val tmp1: String = strRemoteCode.substring(0, 2)
                            if (tmp0 != tmp1) {
                                ToastUtils.showToast(ResourceUtils.getAppString(StringIds.UPDATE_CONFIG_INVALID))
                                LogUtils.e(TAG, "守护版本错误，不更新")
                                check = true
                            }
                        }
                    }

                    if (versionCode >= remoteVersionCode || check) {
                        val text = ResourceUtils.getAppString(StringIds.NO_UPDATE_NEEDED)
                        MainHubSender.getInstance().sendMessage(text)
                        ToastUtils.showToast(text)
                    } else {
                        val text =
                            P4buApplication.context.getString(StringIds.UPDATE_VERSION_FORMAT, currentVersion.toString(), strRemoteCode)
                        LogUtils.d(TAG, text)

                        var canUpdateOnBackground = false
                        if (!ChannelConfig.isNotDeviceOwner()) {
                            canUpdateOnBackground = true
                        } else if ((DeviceStateModel.model.isScreenOnNow()
                                && !DeviceStateModel.model.isSystemScreenLockNow())
                        ) {
                            //递归设备下，非息屏状态下，才可以升级自己
                            canUpdateOnBackground = true
                        }
                        if (canUpdateOnBackground) {
                            ToastUtils.showToast(P4buApplication.context.getResources().getText(StringIds.DOWNLOAD_STARTED)
                                    .toString())
                            val savePath = LogSyncManager.getApkPath(P4buApplication.context.getPackageName())
                            val localFile = File(savePath)
                            LogUtils.e(
                                TAG, "管控开始下载 , remoteVersionCode=" + remoteVersionCode
                                        + ",versionCode = " + versionCode + ",toDelete.exists() = "
                                        + localFile.exists()
                            )
                            localFile.delete()

                            //开始下载，但失败后要执行的动作
                            FileDownloader.download(
                                downloadUrl, savePath, ProgressToastListener()
                            ).awaitWithError { throwable ->
                                localFile.delete()

                                LogUtils.e(TAG, "管控下载失败..  e = " + throwable)
                                val e = ResourceUtils.getAppString(StringIds.DOWNLOAD_FAILED) + ":" + throwable.localizedMessage
                                MainHubSender.getInstance().sendMessage(e)
                                ToastUtils.showToast(e)
                            }
                            LogUtils.d(
                                TAG,
                                "管控开始下载结束  toDelete.exists() = " + localFile.exists()
                            )

                            if (localFile.exists()) {
                                val text = P4buApplication.context.getResources()
                                    .getText(StringIds.DOWNLOAD_FINISHED).toString()
                                ToastUtils.showToast(text)

                                PrefsHelper.getInstance().putLong(
                                    "version_code",
                                    versionCode.toLong()
                                )

                                P4buApplication.iMdmManager.installApk(
                                    P4buApplication.context.getPackageName(),
                                    localFile.absolutePath, downloadUrl
                                )
                                LogUtils.d(TAG, "install new version p4bu apk.")
                            }
                        }
                        else {
                            LogUtils.e(TAG, "息屏不检查更新 ,isSystemScreenLock = " + DeviceStateModel.model.isSystemScreenLockNow()
                                    + ", isScreenOn=" + DeviceStateModel.model.isScreenOnNow())
                            MainHubSender.getInstance().sendMessage("孩子端当前处于息屏不检查更新")
                        }
                    }
                } else {
                    //第三方app，需要判断是否是Manager更新
                    if (packageName == "com.briteto.manager") {
                        downloadAndInstall(
                            packageName, downloadUrl, remoteVersionCode, appCodeName,
                        )
                    } else {
                        ToastUtils.showToast(ResourceUtils.getAppString(StringIds.UPDATE_CONFIG_INVALID))
                    }
                }
            } else {
                ToastUtils.showToast(ResourceUtils.getAppString(StringIds.UPDATE_CONFIG_INVALID))
            }
        } catch (throwable: Throwable) {
            LogUtils.i(TAG, "updateWithInfo throwable = $throwable")
        }
    }
}
