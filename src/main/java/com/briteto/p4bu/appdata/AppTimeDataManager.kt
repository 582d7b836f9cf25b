package com.briteto.p4bu.appdata

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import com.briteto.p4bu.appdata.model.AppUsageItem
import com.briteto.p4bu.common.utils.TimeUtils
import com.briteto.p4bu.core.P4buApplication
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

        /**
         * Today's foreground stretches from the system's usage events, from midnight to now. An app
         * that went to the background with no start seen today has been in front since midnight;
         * an app still in front ends now.
         */
        @JvmStatic
        fun queryTodayItems(): List<AppUsageItem> {
            val now = System.currentTimeMillis()
            val todayStart = TimeUtils.getInstance().getTodayStartMillis()
            val manager = P4buApplication.context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
                ?: return emptyList()
            val events = manager.queryEvents(todayStart, now) ?: return emptyList()
            val items = ArrayList<AppUsageItem>()
            val opened = HashMap<String, Long>()
            val seen = HashSet<String>()
            val event = UsageEvents.Event()
            while (events.hasNextEvent()) {
                events.getNextEvent(event)
                val pkg = event.packageName ?: continue
                when (event.eventType) {
                    UsageEvents.Event.ACTIVITY_RESUMED -> opened.putIfAbsent(pkg, event.timeStamp)
                    UsageEvents.Event.ACTIVITY_PAUSED -> {
                        val start = opened.remove(pkg) ?: if (pkg in seen) null else todayStart
                        if (start != null && event.timeStamp > start) {
                            items.add(AppUsageItem(pkg, start, event.timeStamp))
                        }
                    }
                    else -> continue
                }
                seen.add(pkg)
            }
            opened.forEach { (pkg, start) -> if (now > start) items.add(AppUsageItem(pkg, start, now)) }
            LogUtils.d("P4buAppTimeData", "queryTodayItems size=${items.size}")
            return items
        }
    }
}
