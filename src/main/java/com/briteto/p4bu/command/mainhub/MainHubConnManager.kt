package com.briteto.p4bu.command.mainhub

import cloudpush.CloudPushClient
import com.briteto.p4bu.core.ApiUrls
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.deviceanduser.UpdateMngr
import com.briteto.p4bu.ii.lib.entities.ChannelOption
import com.briteto.p4bu.ii.lib.utils.LogUtils
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The connection to the main hub through the cloud push channel, at the address the local API
 * setting names. Each message the hub pushes is a JSON object whose "Type" picks the handler; its
 * "Id", "Path", "PackageName" and "Data" are handed on.
 */
class MainHubConnManager {

    /** A failure reported by the main hub connection, with the hub's code. */
    class MainHubConnException(val code: Int, message: String?) : Exception(message)

    @Volatile
    private var client: CloudPushClient? = null

    /** 1 once the hub connection is opened, 0 when it is dropped or could not be opened. */
    val hubConnectedLiveData = MutableLiveData<Int?>()

    /** Drops the connection and opens it again after [delayMillis]. */
    fun reInitHub(delayMillis: Long) {
        MainScope().launch(Dispatchers.IO) {
            delay(delayMillis)
            connect()
        }
    }

    @Synchronized
    private fun connect() {
        client?.stop()
        client = null
        hubConnectedLiveData.postValue(0)
        // The hub lives beside the local API server: it is reached only while the app's
        // API setting points there, never at the address the code names as a default.
        val url = ApiUrls.INSTANCE.localApiUrl.takeIf { it == ApiUrls.INSTANCE.apiUrl }
        if (url.isNullOrEmpty()) {
            LogUtils.w(TAG, "connect: no hub address set")
            return
        }
        val deviceId = P4buApplication.db.getIndex().DeviceId
        LogUtils.i(TAG, "connect $url deviceId=$deviceId")
        client = CloudPushClient(url, deviceId) { onMessage(it) }.also { it.start() }
        hubConnectedLiveData.postValue(1)
    }

    /** Hands a message to the hub; false when there is no connection or it was refused. */
    fun send(message: String): Boolean = client?.send(message) ?: false

    private fun onMessage(message: String) {
        LogUtils.i(TAG, "onMessage $message")
        try {
            val json = Gson().fromJson(message, JsonObject::class.java) ?: return
            val id = json.text("Id")
            val path = json.text("Path")
            val data = json.get("Data")
            val dataText = if (data == null || data.isJsonNull) "" else if (data.isJsonPrimitive) data.asString else data.toString()
            val hub = HubReceiveManager.instance
            when (json.text("Type")) {
                "ApplyWebsite" -> hub.receiveOnApplyWebsite(id, path)
                "AppPool" -> hub.receiveOnAppPool(id, path, json.text("PackageName"))
                "Strategy" -> hub.receiveOnStrategy(id, path)
                "StrategySetting" -> hub.receiveOnStrategySetting(id, path)
                "DeviceStatus" -> hub.receiveOnDeviceStatus(path)
                "Option" -> Gson().fromJson(dataText, ChannelOption::class.java)?.let { hub.receiveOnOption(it) }
                "DeviceInfo" -> hub.updateDeviceInfo2Service()
                "CheckUpdate" -> UpdateMngr.getInstance().checkUpdateDelayed(0L)
                "AutoInstall" -> UpdateMngr.getInstance().startAutoInstall(dataText)
                "UpdateWithInfo" -> UpdateMngr.getInstance().updateWithInfo(dataText)
                "UpdateInAppstoreWithInfo" -> UpdateMngr.getInstance().updateInAppstoreWithInfo(dataText)
                "VersionInfo" -> UpdateMngr.getInstance().handleVersionInfo(dataText)
                else -> LogUtils.w(TAG, "onMessage: unknown type")
            }
        } catch (t: Throwable) {
            LogUtils.e(TAG, "onMessage Throwable = $t")
        }
    }

    private fun JsonObject.text(name: String): String {
        val value = get(name)
        return if (value == null || value.isJsonNull) "" else value.asString
    }

    companion object {
        private const val TAG = "P4buMainHubConn"
        private val instance = MainHubConnManager()

        @JvmStatic
        fun getInstance(): MainHubConnManager = instance

        /** True while the hub answers the channel's polls. */
        @JvmStatic
        fun isHubConnected(): Boolean = instance.client?.isConnected() ?: false
    }
}
