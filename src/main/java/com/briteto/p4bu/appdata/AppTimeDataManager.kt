package com.briteto.p4bu.appdata

import com.briteto.p4bu.ii.lib.utils.LogUtils

/**
 * The usage time counted for each app, in milliseconds, keyed by package name.
 */
class AppTimeDataManager private constructor() {

    private val durations = HashMap<String, Long>()

    /**
     * Starts counting a newly installed package at 0. Time already counted is kept, so
     * reinstalling an app does not give it a fresh quota.
     */
    @Synchronized
    fun onPackageAdded(packageName: String) {
        if (packageName.isEmpty()) return
        durations.putIfAbsent(packageName, 0L)
        LogUtils.d("P4buAppTimeData", "onPackageAdded $packageName used=${durations[packageName]}")
    }

    /** The day [durations] count, as days since the epoch in the device's zone. */
    private var countedDay = today()

    private fun today(): Long {
        val now = System.currentTimeMillis()
        return (now + java.util.TimeZone.getDefault().getOffset(now)) / 86_400_000L
    }

    /** A new day starts every app at 0 again. */
    private fun rollDay() {
        val day = today()
        if (day != countedDay) {
            durations.clear()
            countedDay = day
        }
    }

    /** Adds [millis] of use to [packageName]'s count of today. */
    @Synchronized
    fun addDuration(packageName: String, millis: Long) {
        rollDay()
        if (packageName.isEmpty() || millis <= 0) return
        durations[packageName] = (durations[packageName] ?: 0L) + millis
    }

    /** Today's counted use of [packageName], in milliseconds. */
    @Synchronized
    fun getPackageDuration(packageName: String): Long {
        rollDay()
        return durations[packageName] ?: 0L
    }

    /** Today's counted use of all of [packageNames] together, in milliseconds. */
    @Synchronized
    fun getPackagesDuration(packageNames: List<String>): Long {
        rollDay()
        return packageNames.distinct().sumOf { durations[it] ?: 0L }
    }

    companion object {
        @JvmStatic
        val instance = AppTimeDataManager()
    }
}
