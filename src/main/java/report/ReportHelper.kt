package report

import com.briteto.p4bu.common.utils.StatusReporter

/** Reports the download progress of an app the update provides (for example "桌面" or "登录"). */
object ReportHelper {

    fun reportProgress(appName: String, progress: Int) {
        StatusReporter.getInstance().log("download $appName: $progress%")
    }
}
