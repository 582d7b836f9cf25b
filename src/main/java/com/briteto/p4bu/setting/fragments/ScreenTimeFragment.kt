/*
 * Builds today's screen-time report from app-usage and audio-usage intervals and shows it as one
 * flat list of section items in a RecyclerView. refreshData runs on a background coroutine scope:
 * it queries both usage sources and a strategy, then hands them to buildScreenResult. That method
 * clips every interval to today, totals time per package and per hour, groups packages into
 * categories with buildCategoryStats, and formats the text with formatDuration. The result is
 * posted back to the main thread and passed to the shared adapter. A refresh is triggered by
 * onResume and by a login-success EventBus message, and each new refresh cancels the one still
 * running.
 */
package com.briteto.p4bu.setting.fragments

import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import screentime.ScreenTimeAppModel
import screentime.ScreenTimeCategoryModel
import screentime.ScreenTimeSectionItem
import screentime.ScreenTimeSummaryModel
import com.briteto.p4bu.appdata.AppTimeDataManager
import com.briteto.p4bu.appdata.MediaUsageManager
import com.briteto.p4bu.appdata.model.AppUsageItem
import com.briteto.p4bu.appdata.model.MediaUsageItem
import com.briteto.p4bu.common.base.BaseFragment
import com.briteto.p4bu.common.utils.TimeUtils
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.core.lib.data.MessageEvent
import com.briteto.p4bu.ii.lib.entities.StrategyTable
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.setting.usagetime.adapter.ScreenTimeRecyclerAdapter
import com.briteto.p4bu.setting.usagetime.bean.UsageTime
import com.briteto.p4bu.strategy.manager.TimeLockManager
import com.briteto.p4bu.strategy.model.TimeRangeRuleItem
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import extensions.getFragmentString
import extensions.getFragmentStringFormatted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ScreenTimeFragment : BaseFragment(LayoutIds.fragment_screen_time) {
    private val tag = "ScreenTimeFragment"
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; the IO dispatcher keeps
     * database and package-manager work off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val adapter = ScreenTimeRecyclerAdapter()
    /**
     * Holds the latest refresh so refreshData can cancel an unfinished one before it launches
     * another.
     */
    private var job: Job? = null
    
    private data class ScreenResult(val items: ArrayList<ScreenTimeSectionItem>)
    /**
     * One usage interval already clipped to today; isAudio records which source it came from.
     */
    private data class UsageRecord(
        val packageName: String,
        val start: Long,
        val end: Long,
        val duration: Long,
        val isAudio: Boolean,
    )
    /**
     * Mutable per-package accumulator. The label is fixed by whichever source first creates the
     * entry, and app usage is processed before audio.
     */
    private data class AppStat(
        val packageName: String,
        val label: String,
        var appDuration: Long = 0L,
        var audioDuration: Long = 0L,
        var totalDuration: Long = 0L,
    )
    private data class CategoryStat(
        val name: String,
        val totalDuration: Long,
        val audioDuration: Long,
        val packageNames: List<String>,
    )
    /**
     * Needs a fragment context for string lookups. It does the app-icon and label lookups for
     * every package, so it is called on the IO scope.
     */
    private fun buildScreenResult(
        nowMs: Long,
        todayStartMs: Long,
        appUsageItems: List<AppUsageItem>,
        audioUsageItems: List<MediaUsageItem>,
        strategy: StrategyTable?
    ): ScreenResult {
        val records = mutableListOf<UsageRecord>()
        val stats = linkedMapOf<String, AppStat>()

        appUsageItems.forEach { item ->
            val start = item.mStartTime.coerceAtLeast(todayStartMs)
            val end = item.mEndTime.coerceAtMost(nowMs)
            val duration = (end - start).coerceAtLeast(0L)
            // Zero-length intervals and blank package names add neither a record nor a stat entry.
            if (duration > 0L && item.mPackageName.isNotEmpty()) {
                val label = ApplicationUtils.instance.getAppNamePackageName(item.mPackageName)
                records.add(UsageRecord(item.mPackageName, start, end, duration, false))
                val stat = stats.getOrPut(item.mPackageName) { AppStat(item.mPackageName, label) }
                stat.appDuration += duration
            }
        }

        audioUsageItems.forEach { item ->
            val start = item.mStartTime.coerceAtLeast(todayStartMs)
            val end = item.mEndTime.coerceAtMost(nowMs)
            val duration = (end - start).coerceAtLeast(0L)
            if (duration > 0L && item.mPackageName.isNotEmpty()) {
                // Prefers the label stored with the media item and falls back to the installed
                // app's name when that label is empty.
                val label = item.packageLabel.takeIf { it.isNotEmpty() }
                    ?: ApplicationUtils.instance.getAppNamePackageName(item.mPackageName)
                records.add(UsageRecord(item.mPackageName, start, end, duration, true))
                val stat = stats.getOrPut(item.mPackageName) { AppStat(item.mPackageName, label) }
                stat.audioDuration += duration
            }
        }

        /**
         * App and audio intervals are summed independently, so time where both overlap is counted
         * twice in the total.
         */
        val totalDuration = records.sumOf { it.duration }
        val appDuration = records.filter { !it.isAudio }.sumOf { it.duration }
        val audioDuration = records.filter { it.isAudio }.sumOf { it.duration }

        // Split each record across the hour buckets of today that it spans
        val hourUsage = LongArray(24)
        records.forEach { record ->
            var cursor = record.start
            while (cursor < record.end) {
                // Example: a record from 09:40 to 11:15 adds 20 minutes to hour 9, 60 to hour 10
                // and 15 to hour 11. The break stops the loop when the offset falls outside the
                // 24-slot array.
                val hour = ((cursor - todayStartMs) / 3_600_000L).toInt()
                if (hour !in 0..23) {
                    break
                }
                val hourEnd = minOf(record.end, todayStartMs + (hour + 1) * 3_600_000L)
                hourUsage[hour] += (hourEnd - cursor)
                cursor = hourEnd
            }
        }

        val chartItems = ArrayList<UsageTime.DataBean.AppUsageTime>()
        var summedUsage = 0L
        for (hour in 0..23) {
            // Overlapping records can push a bucket past one hour, so each bucket is capped. As a
            // result summedUsage can be smaller than totalDuration.
            val usage = hourUsage[hour].coerceAtMost(3_600_000L)
            summedUsage += usage
            val chartItem = UsageTime.DataBean.AppUsageTime()
            chartItem.setHour(hour)
            // Integer division truncates, so a bucket holding 59 seconds is charted as 0 minutes.
            val minutes = (usage / 60_000L).toInt()
            chartItem.setDuration(minutes)
            chartItems.add(chartItem)
        }

        /**
         * totalDuration must be filled in here, because both the sort below and buildCategoryStats
         * read it.
         */
        stats.values.forEach { stat ->
            stat.totalDuration = stat.appDuration + stat.audioDuration
        }
        /**
         * The sort is stable, so apps with equal totals keep the order in which they were first
         * seen.
         */
        val dataList = stats.values.sortedByDescending { it.totalDuration }.map { stat ->
            UsageTime.DataBean.AppUsage().apply {
                name = stat.label
                duration = formatDurationWithAudio(stat.totalDuration, stat.audioDuration)
                drawable = loadAppIcon(stat.packageName)
                icon = ""
            }
        }.toCollection(ArrayList())

        val statsList = stats.values.toList()
        val categoryStats = buildCategoryStats(strategy, statsList)
        /**
         * Headers use the single-argument constructor. The integer given with each model matches
         * its kind: 2 for the summary, 3 for categories, 1 for apps.
         */
        val items = ArrayList<ScreenTimeSectionItem>().apply {
            add(ScreenTimeSectionItem(getFragmentString(StringIds.screen_time_overview)))
            add(ScreenTimeSectionItem(
                2,
                ScreenTimeSummaryModel(
                    TimeUtils.formatTime(nowMs, "yyyy-MM-dd HH:mm:ss"),
                    getFragmentStringFormatted(StringIds.screen_time_total, formatDuration(totalDuration)),
                    getFragmentString(StringIds.screen_time_app_prefix) + formatDuration(appDuration) +
                        "，${getFragmentString(StringIds.screen_time_audio_prefix)}${formatDuration(audioDuration)}，" +
                        "${getFragmentString(StringIds.screen_time_hourly_prefix)}${formatDuration(summedUsage)}",
                    chartItems
                )
            ))
            add(ScreenTimeSectionItem(getFragmentString(StringIds.screen_time_categories)))
            // When no enabled rule has packages, a single placeholder row is shown instead of an
            // empty section.
            if (categoryStats.isEmpty()) {
                add(ScreenTimeSectionItem(
                    3,
                    ScreenTimeCategoryModel(
                        getFragmentString(StringIds.screen_time_no_category),
                        getFragmentString(StringIds.unit_minute),
                        ""
                    )
                ))
            } else {
                categoryStats.forEach { category ->
                    val durationText = if (category.audioDuration > 0L) {
                        // Uses the same audio suffix as formatDurationWithAudio, but only when the
                        // category has audio time.
                        formatDuration(category.totalDuration) + "（音频" + formatDuration(category.audioDuration) + "）"
                    } else {
                        formatDuration(category.totalDuration)
                    }
                    add(ScreenTimeSectionItem(
                        3,
                        ScreenTimeCategoryModel(
                            category.name,
                            durationText,
                            category.packageNames.joinToString("、")
                        )
                    ))
                }
            }
            add(ScreenTimeSectionItem(getFragmentString(StringIds.screen_time_apps)))
            dataList.forEach { app ->
                add(ScreenTimeSectionItem(
                    1,
                    ScreenTimeAppModel(
                        app.name.orEmpty(),
                        app.duration.orEmpty(),
                        app.drawable
                    )
                ))
            }
        }

        return ScreenResult(items)
    }

    /**
     * Examples: 3,725,000 ms gives 1 hour 2 minutes, and its seconds are dropped. 125,000 ms gives
     * 2 minutes and 45,000 ms gives 45 seconds. Zero or negative input returns the bare minute
     * unit with no number, while 500 ms gives 0 seconds.
     */
    private fun formatDuration(ms: Long): String {
        if (ms <= 0L) {
            return getFragmentString(StringIds.unit_minute)
        }
        val totalSeconds = ms / 1000L
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return when {
            hours > 0 -> "$hours${getFragmentString(StringIds.unit_hour)}$minutes${getFragmentString(StringIds.unit_minute)}"
            minutes > 0 -> "$minutes${getFragmentString(StringIds.unit_minute)}"
            else -> "$seconds${getFragmentString(StringIds.unit_second)}"
        }
    }

    /**
     * Adds the audio share in full-width parentheses after the total only when audioMs is
     * positive.
     */
    private fun formatDurationWithAudio(totalMs: Long, audioMs: Long): String {
        val total = formatDuration(totalMs)
        return if (audioMs > 0L) {
            total + "（音频" + formatDuration(audioMs) + "）"
        } else {
            total
        }
    }

    /**
     * Returns null on any failure, for example when the package is no longer installed, so the row
     * is shown without an icon.
     */
    private fun loadAppIcon(packageName: String): Drawable? {
        return try {
            val context = P4buApplication.context
            val pm = context.packageManager
            val info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            info.loadIcon(pm)
        } catch (e: Throwable) {
            null
        }
    }

    private fun buildCategoryStats(
        strategy: StrategyTable?,
        appStats: List<AppStat>
    ): List<CategoryStat> {
        val rules = strategy?.appRules.orEmpty()
        val timeRules = strategy?.AppTimes.orEmpty()
        val classRules = strategy?.getClassTimes().orEmpty()
        // Explicit app rules take priority. Rules are derived from the time and class entries only
        // when no app rules exist, and a null strategy yields an empty list.
        val buildRules = if (rules.isEmpty() && (timeRules.isNotEmpty() || classRules.isNotEmpty())) {
            TimeLockManager.getInstance().buildTimeRules(timeRules, classRules)
        } else {
            rules
        }
        // Disabled rules and rules with no packages are dropped, and an empty result makes the
        // category section show its placeholder.
        val enabledRules = buildRules.filter { it.IsEnabled && !it.AppPackageNames.isNullOrEmpty() }
        if (enabledRules.isEmpty()) {
            return emptyList()
        }
        val statsMap = appStats.associateBy { it.packageName }
        // A package can belong to several rules, so category totals may add up to more than the
        // overall total. A listed package with no usage adds zero time but still appears in the
        // label list.
        val categories = enabledRules.map { rule ->
            val packageNames = rule.AppPackageNames.orEmpty()
            var total = 0L
            var audio = 0L
            val labels = ArrayList<String>(packageNames.size)
            packageNames.forEach { pkg ->
                val stat = statsMap[pkg]
                if (stat != null) {
                    total += stat.totalDuration
                    audio += stat.audioDuration
                }
                labels.add(ApplicationUtils.instance.getAppNamePackageName(pkg))
            }
            CategoryStat(rule.TagName, total, audio, labels)
        }.sortedByDescending { it.totalDuration }

        // Unnamed categories are labelled by their 1-based position in the sorted list
        return categories.mapIndexed { index, category ->
            val name = category.name.ifBlank { getFragmentStringFormatted(StringIds.screen_time_category_index, index + 1) }
            CategoryStat(name, category.totalDuration, category.audioDuration, category.packageNames)
        }
    }


    /**
     * Must be called after the fragment is attached, because buildScreenResult reads fragment
     * strings on the background thread.
     */
    private fun refreshData() {
        val oldJob = job
        // Cancelling the old job keeps an older, slower refresh from overwriting newer data.
        oldJob?.cancel()
        job = scope.launch {
            try {
                val nowMs = System.currentTimeMillis()
                val todayStartMs = TimeUtils.getInstance().getTodayStartMillis()
                val appUsageItems = AppTimeDataManager.queryTodayItems()
                val audioUsageItems = MediaUsageManager.queryMediaUsageItems()
                val strategy = P4buApplication.db.getStrategy("FREE")
                val result = buildScreenResult(nowMs, todayStartMs, appUsageItems, audioUsageItems, strategy)
                withContext(Dispatchers.Main) {
                    // The fragment may have been detached while the query ran, so the adapter is
                    // updated only if it is still added.
                    if (isAdded) showResult(result)
                }
            } catch (t: Throwable) {
                // A failed refresh is only logged and the list keeps its previous content.
                LogUtils.e(tag, "initData Throwable = $t")
            }
        }
    }

    private fun showResult(result: ScreenResult) {
        // Replaces the whole list each time; no item-level diffing is done.
        adapter.setNewData(result.items)
        LogUtils.d(tag, "setView itemSize = ${result.items.size}")
    }

    /**
     * Cancelling the scope also stops any refresh that is still running, and unregistering matches
     * the registration done in initView.
     */
    override fun onDestroy() {
        super.onDestroy()
        job?.cancel()
        scope.cancel()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread, so it can call refreshData directly. Message ids other than
     * login success are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(messageEvent: MessageEvent) {
        when(messageEvent.id){
            "msg:login_success"->{
                refreshData()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes every time the fragment returns to the foreground, so the figures track the
        // current time.
        refreshData()
    }

    override fun initView() {
        try {
            (findCachedViewById(ViewIds.recycler_view) as RecyclerView?)?.let { recyclerView ->
                recyclerView.layoutManager = LinearLayoutManager(context).apply {
                    orientation = RecyclerView.VERTICAL
                }
                recyclerView.adapter = adapter
            }
            // Registration sits inside the try, so a failure while setting up the list skips it.
            // onDestroy still unregisters in that case.
            EventBus.getDefault().register(this)
        } catch (t: Throwable) {
            LogUtils.e(tag, "initView throwable = $t")
        }
    }

}
