package com.briteto.p4bu.appdata.model

/** One stretch of time an app was in the foreground, in epoch milliseconds. */
open class AppUsageItem(
    @JvmField var mPackageName: String,
    @JvmField var mStartTime: Long,
    @JvmField var mEndTime: Long,
)
