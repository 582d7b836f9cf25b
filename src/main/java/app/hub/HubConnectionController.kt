package app.hub

import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.ii.lib.utils.LogUtils

/** Starts the connection to the server's push hub through the app's own cloud channel. */
object HubConnectionController {

    private const val TAG = "P4buHubConnection"

    @JvmField
    val instance = this

    fun start() {
        LogUtils.d(TAG, "start")
        P4buApplication.iMdmManager.initCloudChannel(P4buApplication.context)
    }
}
