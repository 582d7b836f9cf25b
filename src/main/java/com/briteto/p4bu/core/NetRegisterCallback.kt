/*
 * Logs the result of the device registration that netBroadcastReceiver starts: success logs the
 * message, failure the code and message, both under the application's tag. Neither outcome changes
 * any state or retries.
 */
package com.briteto.p4bu.core

import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.deviceanduser.DeviceUserRegistry

internal class NetRegisterCallback : DeviceUserRegistry.DeviceRegisterListener {

    override fun onRegisterSuccess(msg: String) {
        LogUtils.i("P4buApplication", "registerDeviceSuccess message = $msg")
    }

    override fun onRegisterFail(code: Int, msg: String) {
        LogUtils.i("P4buApplication", "registerDeviceFail code = $code, message = $msg")
    }
}
