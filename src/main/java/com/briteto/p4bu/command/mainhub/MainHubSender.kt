package com.briteto.p4bu.command.mainhub

import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.google.gson.JsonObject

/** Sends notices and the device id to the main hub, as JSON objects with a "Type". */
class MainHubSender private constructor() {

    /** A notice for the parent, for example the outcome of an update command. */
    fun sendMessage(text: String) = send("Notice", text)

    fun sendDeviceId(deviceId: String) = send("DeviceId", deviceId)

    private fun send(type: String, content: String) {
        val json = JsonObject().apply {
            addProperty("Type", type)
            addProperty("Content", content)
        }
        if (!MainHubConnManager.getInstance().send(json.toString())) {
            LogUtils.w("P4buMainHubSender", "not sent: $json")
        }
    }

    companion object {
        private val instance = MainHubSender()

        @JvmStatic
        fun getInstance(): MainHubSender = instance
    }
}
