package com.briteto.p4bu.log.devicestate

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import com.google.gson.Gson

/**
 * Keeps [DeviceStateModel] current from the system and stores the device's state: the last
 * snapshot under [KEY_STATE], the IP under [KEY_IP] and the crash flag under [KEY_CRASHED].
 */
object DeviceStateRecorder {
    const val KEY_STATE = "device_state"
    const val KEY_IP = "device_state_ip"
    const val KEY_CRASHED = "device_state_crashed"

    @get:JvmName("instance")
    val instance get() = this

    fun getInstance() = this

    /** Reads the screen and keyguard state now and again on every screen on/off or unlock. */
    fun start() {
        refresh()
        val filter = IntentFilter(Intent.ACTION_SCREEN_ON).apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        LogUtils.context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = refresh()
        }, filter)
    }

    /** Stores a snapshot of the current state. */
    fun record() {
        refresh()
        val model = DeviceStateModel.instance
        val prefs = PrefsHelper.getInstance()
        val state = mapOf(
            "time" to System.currentTimeMillis(),
            "screenOn" to model.isScreenOnNow(),
            "systemScreenLock" to model.isSystemScreenLockNow(),
            "mdmSecurityException" to model.mdmSecurityException,
            "crashed" to prefs.getBoolean(KEY_CRASHED, false),
            "ip" to prefs.getString(KEY_IP)
        )
        prefs.putString(KEY_STATE, Gson().toJson(state))
    }

    fun recordIp(ip: String?) = PrefsHelper.getInstance().putString(KEY_IP, ip)

    @JvmStatic
    fun setCrashed(crashed: Boolean) = PrefsHelper.getInstance().putBoolean(KEY_CRASHED, crashed)

    private fun refresh() {
        val context = LogUtils.context
        DeviceStateModel.instance.apply {
            screenOn = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
            systemScreenLock =
                (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked
        }
    }
}
