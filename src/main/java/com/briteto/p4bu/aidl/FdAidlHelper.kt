/*
 * The link to the companion MDM app (an AIDL service in that app). The companion app is not part
 * of this build, so the link logs each request it would send there.
 */
package com.briteto.p4bu.aidl

import android.content.Intent
import com.briteto.p4bu.ii.lib.utils.LogUtils

object FdAidlHelper {
    private const val TAG = "P4buFdAidlHelper"
    private const val SETTINGS_PACKAGE = "com.briteto.settings"

    /**
     * The external settings app can take over the settings screen: its settings activity is
     * installed and enabled on this device.
     */
    @JvmStatic
    fun settingIsEnable(): Boolean {
        val intent = Intent().setClassName(SETTINGS_PACKAGE, "$SETTINGS_PACKAGE.activity.SimpleSettingsActivity")
        val usable = LogUtils.context.packageManager.resolveActivity(intent, 0) != null
        LogUtils.i(TAG, "settingIsEnable $usable")
        return usable
    }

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
    fun controlModelChange(mode: String) {
        LogUtils.i(TAG, "request: controlModelChange mode=$mode")
    }
}
