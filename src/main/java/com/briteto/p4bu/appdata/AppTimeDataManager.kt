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

    companion object {
        @JvmStatic
        val instance = AppTimeDataManager()
    }
}
