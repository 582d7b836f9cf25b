package com.briteto.p4bu.strategy.manager

import android.os.Handler
import android.os.Looper
import com.briteto.p4bu.appsetting.AppSetting
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.ii.lib.entities.StrategyTable
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.strategy.model.RuleUsableTimes
import com.briteto.p4bu.strategy.model.TimeRangeRuleItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Calendar

/**
 * Builds the time rules of a strategy from its older forms, and keeps the screen time lock: the
 * device is locked while today's screen rules allow no use. The lock state is checked again at
 * every start and end of today's time windows and at midnight; when it flips, the strategy runs
 * again.
 *
 * Rule types: 0 duration and time windows, 1 duration only, 2 time windows only, 3 never usable.
 * UsableTimesModel 0 means the windows are the usable times, 1 that they are the forbidden times.
 */
class TimeLockManager private constructor() {
    private val handler = Handler(Looper.getMainLooper())
    private val scope = CoroutineScope(Dispatchers.IO)
    private val scheduleTask = Runnable { onSchedulePoint() }

    @Volatile
    private var screenRules: List<TimeRangeRuleItem> = emptyList()

    @Volatile
    var isDuringTimeLock: Boolean = false
        private set

    /**
     * Each time range becomes one rule per week-day mask of its times, holding that mask's times in
     * their order as usable times. A range without times gives no rule.
     */
    fun convertTimeRanges(timeRanges: List<StrategyTable.TimeRangeItem>?): MutableList<TimeRangeRuleItem> {
        val rules = ArrayList<TimeRangeRuleItem>()
        timeRanges?.forEach { range ->
            val timesByWeekDay = LinkedHashMap<Int, MutableList<RuleUsableTimes>>()
            range.UsableTimes?.forEach { time ->
                timesByWeekDay.getOrPut(time.WeekDay) { ArrayList() }.add(usableTime(time.Start, time.End))
            }
            timesByWeekDay.forEach { (weekDay, times) ->
                rules.add(TimeRangeRuleItem().apply {
                    IsEnabled = range.IsEnabled
                    RuleType = RULE_TYPE_TIMES
                    WeekDay = weekDay
                    UsableTimes = times
                    UsableTimesModel = MODEL_USABLE
                })
            }
        }
        return rules
    }

    fun convertToTimeRangeRules(timeRanges: List<StrategyTable.TimeRangeItem>?): MutableList<TimeRangeRuleItem> =
        convertTimeRanges(timeRanges)

    /**
     * One rule, valid every day, per app time and per class time. An app's rule counts that app
     * alone and is named by its label in the app pool; a class's rule shares one quota among its
     * apps.
     */
    fun buildTimeRules(
        appTimes: List<StrategyTable.AppTimesItem>?,
        classTimes: List<StrategyTable.ClassTimesItem>?
    ): MutableList<TimeRangeRuleItem> {
        val rules = ArrayList<TimeRangeRuleItem>()
        appTimes?.forEach { app ->
            val packageName = app.PackageName ?: ""
            rules.add(timeRule(app.IsEnabled, app.CanUseSecond, app.UsableTimes).apply {
                TagId = packageName
                TagName = P4buApplication.db.getApplicationLabel(packageName)
                AppPackageNames = listOf(packageName)
                CanUseSecondMode = QUOTA_PER_APP
            })
        }
        classTimes?.forEach { classTime ->
            rules.add(timeRule(classTime.IsEnabled, classTime.CanUseSecond, classTime.UsableTimes).apply {
                TagId = classTime.TagId ?: classTime.Code ?: ""
                TagName = classTime.TagName ?: ""
                AppPackageNames = ArrayList(classTime.PackageNames ?: emptyList())
                CanUseSecondMode = QUOTA_SHARED
            })
        }
        return rules
    }

    fun convertToAppRules(
        appTimes: List<StrategyTable.AppTimesItem>?,
        classTimes: List<StrategyTable.ClassTimesItem>?
    ): MutableList<TimeRangeRuleItem> = buildTimeRules(appTimes, classTimes)

    /**
     * Takes the screen rules of the strategy being applied, falling back to its older time ranges
     * when it has no rules, and sets the lock state and the next check from them.
     */
    fun executeSchedule(timeRangeRules: List<TimeRangeRuleItem>?, timeRanges: List<StrategyTable.TimeRangeItem>?) {
        screenRules = if (!timeRangeRules.isNullOrEmpty()) ArrayList(timeRangeRules) else convertTimeRanges(timeRanges)
        isDuringTimeLock = isLockedAt(System.currentTimeMillis())
        LogUtils.i(TAG, "executeSchedule rules=${screenRules.size} isDuringTimeLock=$isDuringTimeLock")
        scheduleNext()
    }

    private fun onSchedulePoint() {
        val locked = isLockedAt(System.currentTimeMillis())
        scheduleNext()
        if (locked != isDuringTimeLock) {
            isDuringTimeLock = locked
            LogUtils.i(TAG, "time lock changed isDuringTimeLock=$locked")
            // The strategy run applies the change and sets the schedule again.
            scope.launch { StrategyManager.executeStrategy("TimeLock") }
        }
    }

    /**
     * Posts the next check and, when it starts a lock later today, a warning three minutes before
     * it (if the block tip is on).
     */
    private fun scheduleNext() {
        handler.removeCallbacks(scheduleTask)
        TimeWarnManager.getInstance().clearTimeWarn()
        val now = System.currentTimeMillis()
        val next = nextChangeAt(now)
        handler.postDelayed(scheduleTask, next - now)
        if (next < dayEnd() && !isLockedAt(now) && isLockedAt(next) && AppSetting.BlockTipDialogSetting.getValue()) {
            TimeWarnManager.getInstance().addTimeWarn(next - now - WARN_AHEAD_MILLIS, "屏幕将在3分钟内锁定")
        }
    }

    /** Locked when a rule of today never allows use, or the time is outside its usable windows. */
    private fun isLockedAt(time: Long): Boolean {
        for (rule in activeRules()) {
            if (rule.RuleType == RULE_TYPE_NEVER) {
                return true
            }
            if ((rule.RuleType == RULE_TYPE_ALL || rule.RuleType == RULE_TYPE_TIMES) && rule.UsableTimes.isNotEmpty()) {
                val inWindow = rule.UsableTimes.any { window ->
                    val range = windowOf(window)
                    range != null && time >= range[0] && time < range[1]
                }
                if (inWindow != (rule.UsableTimesModel == MODEL_USABLE)) {
                    return true
                }
            }
        }
        return false
    }

    /** The nearest start or end of today's windows after [time], or midnight when none is left. */
    private fun nextChangeAt(time: Long): Long {
        var next = dayEnd()
        for (rule in activeRules()) {
            for (window in rule.UsableTimes) {
                val range = windowOf(window) ?: continue
                for (point in range) {
                    if (point in (time + 1) until next) {
                        next = point
                    }
                }
            }
        }
        return next
    }

    private fun activeRules(): List<TimeRangeRuleItem> = screenRules.filter { it.IsEnabled && it.isTodayMatched() }

    /**
     * Today's start and end of a window, or null when its times do not parse. An End of "23:59" or
     * "24:00" lasts to midnight.
     */
    private fun windowOf(window: RuleUsableTimes): LongArray? {
        window.currentDayChanged()
        if (window.timeRange.size != 2) {
            return null
        }
        val end = if (window.End == "23:59" || window.End == "24:00") dayEnd() else window.timeRange[1]
        return longArrayOf(window.timeRange[0], end)
    }

    private fun dayEnd(): Long = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private fun usableTime(start: String?, end: String?): RuleUsableTimes = RuleUsableTimes().apply {
        Start = start ?: ""
        End = end ?: ""
    }

    /** The type follows what the item limits: a positive quota, usable times, or both. */
    private fun timeRule(isEnabled: Boolean, canUseSecond: Int, usableTimes: List<RuleUsableTimes>?): TimeRangeRuleItem {
        val times = usableTimes?.map { usableTime(it.Start, it.End) } ?: emptyList()
        return TimeRangeRuleItem().apply {
            IsEnabled = isEnabled
            WeekDay = EVERY_DAY
            CanUseSecond = canUseSecond
            UsableTimes = times
            UsableTimesModel = MODEL_USABLE
            RuleType = when {
                canUseSecond > 0 && times.isEmpty() -> RULE_TYPE_DURATION
                canUseSecond <= 0 && times.isNotEmpty() -> RULE_TYPE_TIMES
                else -> RULE_TYPE_ALL
            }
        }
    }

    companion object {
        private const val TAG = "P4buTimeLockMngr"
        private const val RULE_TYPE_ALL = 0
        private const val RULE_TYPE_DURATION = 1
        private const val RULE_TYPE_TIMES = 2
        private const val RULE_TYPE_NEVER = 3
        private const val MODEL_USABLE = 0
        private const val QUOTA_SHARED = 0
        private const val QUOTA_PER_APP = 1
        private const val EVERY_DAY = 0x7F
        private const val WARN_AHEAD_MILLIS = 3 * 60 * 1000L

        private val instance = TimeLockManager()

        @JvmStatic
        fun getInstance(): TimeLockManager = instance
    }
}
