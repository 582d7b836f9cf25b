/*
 * Builds a one-button alert on the given activity whose message is the customer-service text
 * filled with the device id from DeviceUserManager's index table and the version name of this
 * activity's own package.
 */
package com.briteto.p4bu.helper.customerservice

import android.app.Activity
import android.app.AlertDialog
import com.briteto.p4bu.deviceanduser.DeviceUserManager
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils
import resources.R

/** Contact with customer service: shows what the user quotes to them (device and version). */
object CustomerServiceHelper {

    @JvmStatic
    fun open(activity: Activity) {
        // The id the server gave at registration, if one has been kept.
        val deviceId = DeviceUserManager.getInstance().indexTable.DeviceId
        val version = ApplicationUtils.instance.getVersionNamePackageName(activity.packageName)
        AlertDialog.Builder(activity)
            .setTitle(R.string.customer_service_title)
            .setMessage(activity.getString(R.string.customer_service_message, deviceId, version))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
