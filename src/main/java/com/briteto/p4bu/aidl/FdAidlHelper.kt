/*
 * The link to the companion MDM app (an AIDL service in that app). The companion app is not part
 * of this build, so the link logs each request it would send there.
 */
package com.briteto.p4bu.aidl

import com.briteto.p4bu.ii.lib.utils.LogUtils

object FdAidlHelper {
    private const val TAG = "P4buFdAidlHelper"

    /** Opens the link to the companion app. */
    @JvmStatic
    fun register() {
        LogUtils.i(TAG, "register")
    }

    /** Asks the companion app to initialise device management, or to start its device services. */
    @JvmStatic
    fun mdmInitOrDevicesStart() {
        LogUtils.i(TAG, "request: mdmInitOrDevicesStart")
    }

    /** Tells the companion app that the control mode changed. */
    @JvmStatic
    fun controlModelChage(mode: String) {
        LogUtils.i(TAG, "request: controlModelChange mode=$mode")
    }
}
