package com.briteto.p4bu.log.devicestate

/**
 * The device's current state, kept up to date by [DeviceStateRecorder]. One instance serves
 * `instance`, `instance()`, `model` and `getModel()`.
 */
class DeviceStateModel {
    @Volatile
    internal var screenOn = true

    @Volatile
    internal var systemScreenLock = false

    /** Whether the MDM layer lacks the rights it needs. */
    @Volatile
    @get:JvmName("getMDMSecurityException")
    var mdmSecurityException = false

    fun isScreenOnNow() = screenOn

    fun isSystemScreenLockNow() = systemScreenLock

    companion object {
        val instance = DeviceStateModel()

        fun instance() = instance

        @get:JvmName("model")
        val model get() = instance

        fun getModel() = instance
    }
}
