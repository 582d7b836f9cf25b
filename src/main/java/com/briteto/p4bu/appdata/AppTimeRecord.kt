package com.briteto.p4bu.appdata

import com.briteto.p4bu.ii.lib.utils.LogUtils

/**
 * The app in front and since when. Its time is pending until another app comes to the front;
 * then it is added to [AppTimeDataManager].
 */
object AppTimeRecord {

    private var currentPackage: String = ""
    private var since: Long = 0L

    /** [packageName] came to the front now: the app before it gets its time counted. */
    @JvmStatic
    @Synchronized
    fun onForeground(packageName: String) {
        if (packageName == currentPackage) return
        val now = System.currentTimeMillis()
        if (currentPackage.isNotEmpty()) {
            AppTimeDataManager.instance.addDuration(currentPackage, now - since)
        }
        LogUtils.d("P4buAppTimeRecord", "foreground $currentPackage -> $packageName")
        currentPackage = packageName
        since = now
    }

    /** The time [packageName] has been in front without being counted yet, in milliseconds. */
    @JvmStatic
    @Synchronized
    fun getPendingDuration(packageName: String): Long =
        if (packageName.isNotEmpty() && packageName == currentPackage) System.currentTimeMillis() - since else 0L

    @JvmStatic
    fun getPendingDurations(packageNames: List<String>): Long =
        packageNames.distinct().sumOf { getPendingDuration(it) }
}
