package report

import com.briteto.p4bu.common.utils.StatusReporter
import com.briteto.p4bu.helper.install.AppInstallStateModel
import installstate.AppInstallState
import com.briteto.p4bu.log.uselog.DeviceUseLogger
import com.briteto.p4bu.log.uselog.DeviceUseType

/**
 * Reports how the install of an app ended: the entry goes to the device-use log and to the status
 * reporter. [appName] is the app's role or label (for example "桌面" or "登录").
 */
object InstallReporter {

    @JvmStatic
    fun reportState(appName: String, packageName: String, state: AppInstallState) {
        DeviceUseLogger.logResult(DeviceUseType.Update, state.name, "$appName $packageName")
        StatusReporter.getInstance().log("install $appName $packageName: $state")
    }

    /** Like [reportState], with the installer's status code and message. */
    @JvmStatic
    fun reportFailure(appName: String, packageName: String, state: AppInstallState, code: Int, message: String?) {
        DeviceUseLogger.logResult(DeviceUseType.Update, state.name, "$appName $packageName code=$code $message")
        StatusReporter.getInstance().log("install $appName $packageName: $state code=$code $message")
    }

    /** Reports a step of an app's download and install, as the model holds it. */
    @JvmStatic
    fun report(model: AppInstallStateModel) {
        reportState(model.appName, model.packageName, model.appInstallState)
    }
}
