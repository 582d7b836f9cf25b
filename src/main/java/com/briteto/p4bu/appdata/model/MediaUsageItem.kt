package com.briteto.p4bu.appdata.model

/** One stretch of time an app played audio, in epoch milliseconds, with the app's label. */
class MediaUsageItem(
    mPackageName: String,
    mStartTime: Long,
    mEndTime: Long,
    @JvmField var packageLabel: String = "",
) : AppUsageItem(mPackageName, mStartTime, mEndTime)
