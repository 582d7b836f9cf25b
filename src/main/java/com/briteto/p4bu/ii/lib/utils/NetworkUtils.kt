/*
 * Reads the device's network state: whether the active network offers internet, the Wi-Fi MAC, and
 * the first non-loopback IPv4 address. The MAC and IP helpers turn socket errors into a fallback
 * or an empty string rather than throwing.
 */
package com.briteto.p4bu.ii.lib.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException

object NetworkUtils {

    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // When there is no active network or no capabilities, the safe call yields null and the ==
        // true comparison gives false.
        return cm.getNetworkCapabilities(cm.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    /**
     * The MAC of wlan0, else what WifiInfo reports (the fixed 02:00:00:00:00:00 on Android 6 and
     * later).
     */
    @Suppress("DEPRECATION")
    fun getWifiMacAddress(): String {
        val mac = try {
            NetworkInterface.getByName("wlan0")?.hardwareAddress
        } catch (e: SocketException) {
            null
        }
        // Each byte becomes two lower-case hex digits, so a byte of -1 shows as ff, and six bytes
        // give a 17-character MAC.
        if (mac != null) return mac.joinToString(":") { "%02x".format(it) }
        val wifi = LogUtils.context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifi.connectionInfo?.macAddress ?: ""
    }

    /** The first IPv4 address that is not loopback, or "" when there is none. */
    fun getIp(): String {
        return try {
            // Interfaces are walked in the order the platform lists them, so "first" depends on
            // that order.
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress ?: ""
        } catch (e: SocketException) {
            ""
        }
    }
}
