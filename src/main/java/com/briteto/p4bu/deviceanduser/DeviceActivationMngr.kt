package com.briteto.p4bu.deviceanduser

import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.log.uselog.DeviceUseLogger
import com.briteto.p4bu.log.uselog.DeviceUseType

/** Activates the device with the server: the device is registered with the user's account. */
class DeviceActivationMngr private constructor() {

    /**
     * Registers the device with the given user name, password and card number; [callback] hears
     * whether the server activated it. [reason] names the caller in the log.
     */
    fun requestActivation(reason: String, userName: String, password: String, cardNo: String, callback: (Boolean) -> Unit) {
        LogUtils.i(TAG, "requestActivation reason=$reason")
        DeviceUserRegistry.instance.registrar().registerDevice(reason, userName, password, cardNo,
            object : DeviceUserRegistry.DeviceRegisterListener {
                override fun onRegisterSuccess(message: String) = callback(true)

                override fun onRegisterFail(code: Int, message: String) {
                    LogUtils.w(TAG, "requestActivation failed code=$code $message")
                    callback(false)
                }
            })
    }

    /** Records in the device-use log that the server's certificate was refused. */
    fun handleSslError() {
        LogUtils.w(TAG, "handleSslError")
        DeviceUseLogger.logEvent(DeviceUseType.Update, "ssl error on update check")
    }

    companion object {
        private const val TAG = "P4buDeviceActivation"
        private val instance = DeviceActivationMngr()

        fun get(): DeviceActivationMngr = instance
    }
}
