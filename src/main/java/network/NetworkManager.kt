package network

import com.briteto.p4bu.core.ChannelConfig
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils

/** The app's requests to its server. */
object NetworkManager {

    /** The update check: the device and this app's version; the reply names the APKs to install. */
    fun getP4buUpdate(url: String): HttpHelper.JsonParam {
        val index = P4buApplication.db.getIndex()
        return HttpHelper.postJson(url)
            .m("Token", index.UserToken)
            .D("DeviceId", index.DeviceId)
            .D("VersionCode", ApplicationUtils.instance.getVersionCodePackageName(P4buApplication.context.packageName))
            .D("Channel", ChannelConfig.getChannelOrGeneral())
    }
}
