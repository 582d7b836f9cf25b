package com.briteto.p4bu.core

/** The flags this build of the app is made with. */
object BuildFlags {
    /** Strategies come from the cloud storage the index names. */
    const val USE_CLOUD_STRATEGY = true

    /** The licence is kept by the user, not by each device. */
    const val USER_ONLY_ONE = false

    /** The app goes through a permission setup after install; off in this build. */
    const val NEED_PERMISSION_SETUP = false

    fun getChannel(): String = ChannelConfig.getChannelOrGeneral()

    /** Without device owner rights an update is not installed while the screen is off or locked. */
    fun isScreenOffUpdateSkipped(): Boolean = ChannelConfig.isNotDeviceOwner()
}
