package com.briteto.p4bu.ii.lib.utils

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings

object DeviceUtils {

    private const val GB = 1024.0 * 1024 * 1024

    /** Screens smaller than "large" count as phones. */
    fun isPhone(): Boolean {
        val size = LogUtils.context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return size < Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    /** The serial number; ANDROID_ID where reading the serial is not permitted. */
    @SuppressLint("HardwareIds", "MissingPermission")
    @Suppress("DEPRECATION")
    fun getSerialNumberOrAndroidID(): String? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Build.getSerial() else Build.SERIAL
        } catch (e: SecurityException) {
            Settings.Secure.getString(LogUtils.context.contentResolver, Settings.Secure.ANDROID_ID)
        }
    }

    /** The data partition in GB: [0] total, [1] available. */
    @JvmStatic
    fun getInternalMemorySize(): DoubleArray {
        val stat = StatFs(Environment.getDataDirectory().path)
        return doubleArrayOf(stat.totalBytes / GB, stat.availableBytes / GB)
    }
}
