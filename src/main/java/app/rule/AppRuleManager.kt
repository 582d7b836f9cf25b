/*
 * Decides whether an app in the foreground, or an app playing audio, must be blocked, using the
 * app rules stored for the current mode, and schedules delayed warnings on the main thread. Both
 * checks keep only the rules that are enabled, match today and list the package. Each such rule
 * gives a remaining-seconds figure from its usage-duration limit, its time-slot limit or both, and
 * the smallest figure across rules wins. A figure above zero posts a countdown runnable plus an
 * optional reminder dialog up to three minutes earlier; zero or less shows the warning at once and
 * returns true. The foreground path keeps one countdown in shared fields and skips repeat events
 * via lastPackageName, while the audio path keeps one countdown per package in two maps.
 */
package app.rule

import android.os.Handler
import com.briteto.p4bu.appdata.AppTimeDataManager
import com.briteto.p4bu.appdata.AppTimeRecord
import com.briteto.p4bu.appmanager.warn.AppManagerWarnModel
import com.briteto.p4bu.appsetting.AppSetting
import com.briteto.p4bu.common.utils.GsonUtil
import com.briteto.p4bu.common.utils.StatusReporter
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.ii.lib.entities.StrategyTable
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import com.briteto.p4bu.strategy.model.RuleUsableTimes
import com.briteto.p4bu.strategy.model.TimeRangeRuleItem
import app.systemban.AppBanManager
import app.ui.util.ResourceUtils
import app.resources.StringIds
import lock.LockDialog
import app.manager.AppManager
import app.manager.WarnAction
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.TimeZone
import kotlin.math.ceil
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reached through the companion's instance; every delayed task goes through one main-looper
 * handler, so all posted runnables run on the main thread.
 */
class AppRuleManager private constructor() {
    /**
     * Bound to the application's main looper, so callbacks posted here are serialized with other
     * main-thread work no matter which thread posts them.
     */
    private val handler: Handler = Handler(P4buApplication.context.getMainLooper())
    /**
     * Pending audio countdowns keyed by package name; cancelPackageTasks removes an entry together
     * with its handler callback, and checkAudioLimit stores a new one each time it schedules.
     */
    private val audioTasks: MutableMap<String?, Runnable?> = LinkedHashMap<String?, Runnable?>()
    /**
     * Pending reminder dialogs for the audio path, keyed by package name and kept by
     * scheduleTipTask and cancelPackageTasks.
     */
    private val tipTasks: MutableMap<String?, Runnable?> = LinkedHashMap<String?, Runnable?>()
    /**
     * Package that checkAppLimit last allowed; a repeated call for it returns false at once. Reset
     * to empty whenever a warning is shown or a foreground countdown fires, so the next call runs
     * the full check.
     */
    var lastPackageName: String = ""

    /**
     * The single foreground countdown; a non-accessibility check or a new schedule removes the
     * previous one before anything else is posted.
     */
    private var remainTimeRunnable: Runnable? = null
    /**
     * The single foreground reminder, replaced by each scheduleThreeMinTip call and removed when
     * the app is blocked at once.
     */
    private var threeMinTipRunnable: Runnable? = null

    // 距离当天结束（23:59:59.999）的秒数，至少为 1
    private fun secondsUntilDayEnd(): Int {
        // Uses the configured limit time zone when one is set, otherwise the device default.
        // Example: at 23:58:00.500 the end is 119,499 ms away, which rounds up to 120 seconds.
        val now: Calendar = Calendar.getInstance()
        val timeZoneSetting: AppSetting.LimitTimeZoneSetting = AppSetting.LimitTimeZoneSetting
        if (timeZoneSetting.getValue().length > 0) {
            now.setTimeZone(TimeZone.getTimeZone(timeZoneSetting.getValue()))
        }
        now.set(Calendar.HOUR_OF_DAY, 23)
        now.set(Calendar.MINUTE, 59)
        now.set(Calendar.SECOND, 59)
        now.set(Calendar.MILLISECOND, 999)
        val endTs: Long = now.getTimeInMillis()
        val seconds: Int = ceil(((endTs - System.currentTimeMillis()) / 1000.0)).toInt()
        return seconds.coerceAtLeast(1)
    }

    // 根据剩余时间差格式化分或秒
    private fun formatRemainText(millis: Long): String {
        // Both branches round up, so a partial unit counts as a whole one: 61,000 ms gives 2
        // minutes, exactly 60,000 ms gives 1 minute, and 59,001 ms gives 60 seconds rather than
        // switching to minutes.
        if (millis >= 60_000) {
            val minutes: Int =
                ceil((millis / 60000.0)).toInt()
            return minutes.toString() + ResourceUtils.getAppString(StringIds.minuteUnit)
        }
        val seconds: Int =
            ceil((millis / 1000.0)).toInt()
        return seconds.toString() + ResourceUtils.getAppString(StringIds.secondUnit)
    }

    // 读取当前模式对应策略中的应用规则
    private fun getAppRules(): List<TimeRangeRuleItem> {
        // Any failure while reading the preference or the database is logged and treated as no
        // rules, which both callers read as free use.
        try {
            // The strategy is looked up by the mode id saved under current_mode; a missing
            // strategy or a null rule list also yields an empty list.
            val modeId = PrefsHelper.getInstance().getString("current_mode")
            val strategyTable: StrategyTable? = P4buApplication.db.getStrategy(modeId)
            return if ((strategyTable != null && strategyTable.getAppRules() != null)) strategyTable.getAppRules() else emptyList()
        } catch (e: Exception) {
            LogUtils.e(TAG, "getAppRules error: $e")
            return emptyList()
        }
    }

    /**
     * Clears the audio countdown and the reminder for one package; for a package with nothing
     * pending, only the map removals happen.
     */
    fun cancelPackageTasks(packageName: String) {
        val audioRunnable: Runnable? = audioTasks.get(packageName)
        if (audioRunnable != null) {
            handler.removeCallbacks(audioRunnable)
        }
        audioTasks.remove(packageName)
        val tipRunnable: Runnable? = tipTasks.get(packageName)
        if (tipRunnable != null) {
            handler.removeCallbacks(tipRunnable)
        }
        tipTasks.remove(packageName)
    }

    /**
     * Returns true only when a warning was shown right away, for rule type 3 or a remaining time
     * of zero or less. False means the app may run now, possibly with a countdown posted. Warnings
     * are shown after switching to the main dispatcher.
     */
    suspend fun checkAppLimit(
        pkgName: String,
        activityName: String?,
        warnViewType: WarnAction,
        isFromAccessibility: Boolean
    ): Boolean {
        // Repeat events for the package last allowed are ignored entirely: no rules are read and
        // existing timers stay in place.
        if (pkgName == lastPackageName) {
            return false
        }

        // Only calls not coming from accessibility clear the running countdown and reminder here;
        // accessibility calls keep them unless a later step replaces them.
        if (!isFromAccessibility) {
            remainTimeRunnable?.let { runnable ->
                handler.removeCallbacks(runnable)
            }
            threeMinTipRunnable?.let { runnable ->
                handler.removeCallbacks(runnable)
            }
        }

        // An empty package or one listed in homePackages ends the check and is remembered, so
        // later events for it are skipped.
        if (pkgName.isEmpty() || AppBanManager.getInstance().homePackages.contains(pkgName)) {
            lastPackageName = pkgName
            return false
        }

        val rules: List<TimeRangeRuleItem> = getAppRules()
        val candidates: MutableList<TimeRangeRuleItem> =
            java.util.ArrayList<TimeRangeRuleItem>()
        //  1 过滤规则列表
        for (item in rules) {
            // 1.1 过滤条件
            if (item.IsEnabled && item.isTodayMatched() && !item.AppPackageNames
                    .isEmpty() && item.AppPackageNames.contains(pkgName)
            ) {
                // Candidates keep the stored rule order, which decides whose hint wins when two
                // rules tie on remaining time in step 7.
                candidates.add(item)
            }
        }
        val appName: String =
            ApplicationUtils.instance.getAppNamePackageName(pkgName)
        val prefix: String =
            "【" + appName + " " + warnViewType + " " + (if (isFromAccessibility) "Access" else "Item") + "】"
        // No matching rule means free use; the package is remembered so later events for it are
        // skipped.
        if (candidates.isEmpty()) {
            LogUtils.i(
                TAG,
                prefix + " 应用限制策略开始处理 " + pkgName + ", 没有限制 自由使用"
            )
            lastPackageName = pkgName
            return false
        }
        LogUtils.i(
            TAG,
            prefix + " 应用限制策略开始处理 " + pkgName + ", 匹配到 " + candidates.size + " 个规则:"
        )
        // minRemainTime starts at Int.MAX_VALUE so the first counted rule always replaces it;
        // hasLimited separately records whether any rule counted at all.
        var limitMessage: String = ""
        var hasLimited: Boolean = false
        var minRemainTime: Int = Int.MAX_VALUE
        // 2 逐条判断规则是否限制
        for (item in candidates) {
            LogUtils.i(
                TAG,
                prefix + " 规则 - " + item.TagName + ": " + GsonUtil.toJson(item)
            )

            // Rule type 3 blocks at once, whatever later rules say: both timers are removed, the
            // warning is shown, and lastPackageName is cleared so coming back to the app runs the
            // check again.
            if (item.RuleType == 3) {
                LogUtils.i(
                    TAG,
                    prefix + " 【" + item.TagName + "】直接禁用"
                )
                remainTimeRunnable?.let { handler.removeCallbacks(it) }
                threeMinTipRunnable?.let { handler.removeCallbacks(it) }
                // Status reporting and the warning run on the main dispatcher; the coroutine then
                // resumes on the caller's context before returning.
                withContext(Dispatchers.Main) {
                    StatusReporter.getInstance().report(
                        false, P4buApplication.context,
                        "AppRuleManager " + "【" + item.TagName + "】" + appName + " 直接禁用 warnViewType = " + warnViewType
                    )
                    AppManager.showWarn(
                        AppManagerWarnModel(
                            pkgName,
                            activityName,
                            if ((item.TagName.length > 0)) "【" + item.TagName + "】" + ResourceUtils.getAppString(
                                StringIds.disabledHint
                            ) else ResourceUtils.getAppString(StringIds.disabledHint),
                            warnViewType
                        )
                    )
                }
                lastPackageName = ""
                return true
            }
            val appPkgNames: List<String> = item.AppPackageNames

            // Sentinels: remainSecond stays -1 when no time-slot limit applies, which step 5 reads
            // as no slot limit; durationRemain and canUseSecond stay -1 only for the log line.
            var remainSecond: Int = -1
            var durationEnabled: Boolean = false
            var durationRemain: Int = -1
            var usedSeconds: Int = 0
            var canUseSecond: Int = -1
            // 3 时长规则
            if ((item.RuleType == 0 || item.RuleType == 1) && item.CanUseSecond > 0) {
                var used: Long
                // Mode 1 counts usage of this package only; any other mode adds up usage of every
                // package in the rule, so those apps share one budget. Both add the pending time
                // still held by AppTimeRecord.
                if ((item.CanUseSecondMode == 1)) {
                    used =
                        (AppTimeDataManager.instance.getPackageDuration(pkgName) + AppTimeRecord.getPendingDuration(
                            pkgName
                        ))
                } else {
                    used =
                        (AppTimeDataManager.instance.getPackagesDuration(appPkgNames) + AppTimeRecord.getPendingDurations(
                            appPkgNames
                        ))
                }
                // Usage is in milliseconds and is truncated to whole seconds. Example: limit 3600
                // s and 3,540,500 ms used give 3540 s used and 60 s left; overuse makes
                // durationRemain negative, which later means block now.
                usedSeconds = used.toInt() / 1000
                canUseSecond = item.CanUseSecond
                durationRemain = canUseSecond - usedSeconds
                LogUtils.i(
                    TAG, prefix + " 时长限制 ，【" + item.TagName + "】" + appName +
                            " 限制时长=" + canUseSecond + "秒, 已用时长=" + usedSeconds + "秒, 剩余时长=" + durationRemain + "秒"
                )
                durationEnabled = true
            } else {
                LogUtils.i(
                    TAG, prefix + " 没有时长限制 ，【" + item.TagName + "】" + appName
                )
            }
            // 4 时间段规则
            if ((item.RuleType == 0 || item.RuleType == 2) && !item.UsableTimes
                    .isEmpty()
            ) {
                // Rule types 0 and 2 carry a slot limit; UsableTimesModel 0 treats the slots as
                // allowed windows and any other value treats them as banned windows.
                val modeDesc: String = (if ((item.UsableTimesModel == 0)) "可用" else "禁用")
                val rangesDesc: String =
                    item.UsableTimes.joinToString(", ") { it: RuleUsableTimes? ->
                        it!!.Start + "-" + it.End
                    }
                var result: String = ""

                // 4.1 遍历时间段：命中即停止，否则记录最近一次可用的等待时间
                var inRange: Boolean = false
                // minWait keeps the smallest positive wait reported by a slot; Int.MAX_VALUE means
                // no slot reported one.
                var minWait: Int = Int.MAX_VALUE
                var chosenDesc: String = ""
                for (usableTime in item.UsableTimes) {
                    // currentDayChanged runs on each slot before it is tested, and the loop stops
                    // at the first slot where isInDurationNoEnd is true, so later slots are not
                    // visited.
                    usableTime!!.currentDayChanged()
                    if (usableTime!!.isInDurationNoEnd()) {
                        inRange = true
                        // Time left in the matched slot, rounded up: 90,200 ms gives 91 seconds.
                        remainSecond =
                            ceil((usableTime!!.canUseDuration() / 1000.0)).toInt()
                        chosenDesc = usableTime!!.Start + "-" + usableTime!!.End
                        break
                    }
                    val wait: Int =
                        ceil((usableTime!!.nextCanUseDuration() / 1000.0))
                            .toInt()
                    if (wait > 0 && wait < minWait) {
                        minWait = wait
                    }
                }
                if (item.UsableTimesModel == 0) {
                    // 可用模式：仅在命中后直接使用该时间段
                    if (inRange) {
                        result = "命中可用时间段[" + chosenDesc + "]，剩余" + remainSecond + "秒"
                    } else {
                        result = "当前不在可用时间段内，拦截"
                        remainSecond = 0
                    }
                } else {
                    // 禁用模式：命中任意一段即立即拦截
                    if (inRange) {
                        result = "命中禁用时间段[" + chosenDesc + "]，立即拦截"
                        remainSecond = 0
                    } else {
                        // With no positive wait from any slot, the app stays usable until the end
                        // of the day, for example about 3600 s at 23:00.
                        if (minWait == Int.MAX_VALUE) {
                            minWait = secondsUntilDayEnd()
                        }
                        result = "当前不在禁用时间段内，可用" + minWait + "秒"
                        remainSecond = minWait
                    }
                }
                LogUtils.i(
                    TAG, prefix + " 时间段限制 ，【" + item.TagName + "】" + appName +
                            " 模式=" + modeDesc + "，时间段=[" + rangesDesc + "]，结果=" + result
                )
            } else {
                LogUtils.i(
                    TAG, prefix + " 没有时间段限制 ，【" + item.TagName + "】" + appName
                )
            }

            // 5 合并该规则的时长与时间段限制
            val hasDuration: Boolean = durationEnabled
            // Every slot branch above assigns remainSecond, so -1 remains only when no slot limit
            // applied.
            val hasSlot: Boolean = (remainSecond >= 0)
            var minRemain: Int
            var hint: String
            if (hasDuration && hasSlot) {
                // The tighter limit sets minRemain and picks the hint, and a tie gives the
                // duration hint. Example: 600 s of duration and 300 s of slot left give 300 with
                // the time-range hint.
                minRemain = kotlin.math.min(durationRemain, remainSecond)
                hint = if ((durationRemain > remainSecond)) {
                    "【" + item.TagName + "】" + ResourceUtils.getAppString(StringIds.timeRangeLimitHint)
                } else {
                    "【" + item.TagName + "】" + ResourceUtils.getAppString(StringIds.durationLimitHint)
                }
            } else if (hasDuration) {
                minRemain = durationRemain
                hint = "【" + item.TagName + "】" + ResourceUtils.getAppString(StringIds.durationLimitHint)
            } else if (hasSlot) {
                minRemain = remainSecond
                hint = "【" + item.TagName + "】" + ResourceUtils.getAppString(StringIds.timeRangeLimitHint)
            } else {
                // 两个都不生效
                continue
            }

            // 6 记录情况
            val stateText: String =
                (if ((hasDuration && hasSlot)) if ((durationRemain <= remainSecond)) "时长限制生效" else "时间段限制生效" else if (hasDuration) "时长限制生效" else if (hasSlot) "时间段限制生效" else "无限制")
            val actionText: String
            // Zero or negative remaining time is logged as an immediate block, matching the
            // decision made in step 8.
            if (minRemain > 0) {
                actionText = "倒计时" + minRemain + "秒"
            } else {
                actionText = "立即拦截"
            }
            LogUtils.i(
                TAG,
                prefix + " 应用限制策略 " + "【" + item.TagName + "】" + appName + " (warnViewType=" + warnViewType + ",fromAccessibility=" + isFromAccessibility + ") " + ",已用=" + usedSeconds + "秒,时长限制=" + canUseSecond + "秒" + "(剩余" + durationRemain + "秒),时间段限制剩余=" + remainSecond + "秒,最终=" + stateText + "," + actionText
            )

            // 7 最小剩余时间对应的提示
            if (minRemain < minRemainTime) {
                // The strict comparison above keeps the earlier rule's hint when two rules tie.
                limitMessage = hint
                minRemainTime = minRemain
            }
            // A rule counts even when minRemain is negative, so a used-up budget still leads to a
            // block.
            hasLimited = true
        }

        // 8 汇总最终结果
        if (!hasLimited) {
            // Every candidate lacked both limits, so the app is free to use and is remembered.
            LogUtils.i(TAG, prefix + " 应用限制策略 " + "所有匹配规则都没有限制 自由使用")
            lastPackageName = pkgName
            return false
        }

        LogUtils.i(
            TAG,
            prefix + " 所有限制策略 ,所有规则中最小剩余时间 minRemainTime=" +
                    minRemainTime + " 秒,limitMessage = " + limitMessage
        )

        // A positive time posts a countdown that shows the warning later, and returns false so the
        // app opens now.
        if (minRemainTime > 0) {
            LogUtils.i(
                TAG,
                prefix + " 应用限制策略 " + limitMessage + " 倒计时 minRemainTime = " + minRemainTime
            )

            remainTimeRunnable?.let {
                handler.removeCallbacks(it)
            }

            // The lambda captures appName, limitMessage, warnViewType, pkgName and this manager,
            // through which onRemainTimeReached clears lastPackageName.
            remainTimeRunnable = Runnable {
                onRemainTimeReached(
                    appName,
                    limitMessage,
                    warnViewType,
                    this,
                    pkgName
                )
            }
            // The multiplication is done in Long, so a large second count cannot overflow Int; 120
            // s posts at 120,000 ms.
            handler.postDelayed(
                remainTimeRunnable!!, minRemainTime * 1000L
            )
            // The reminder is based on the same remaining time, so with more than three minutes
            // left it fires three minutes before the countdown.
            scheduleThreeMinTip(appName, minRemainTime)
            lastPackageName = pkgName
            return false
        }

        LogUtils.i(
            TAG,
            prefix + " 应用限制策略 " + limitMessage + " 准备返回home 使用actionHome AppManagerWarnView"
        )

        // Blocking now removes any pending reminder before the warning is shown.
        threeMinTipRunnable?.let { handler.removeCallbacks(it) }
        withContext(Dispatchers.Main) {
            StatusReporter.getInstance().report(
                false,
                P4buApplication.context,
                "AppRuleManager " + "minRemainTime <= 0 warnViewType = " + warnViewType
            )
            AppManager.showWarn(
                AppManagerWarnModel(
                    pkgName,
                    activityName,
                    limitMessage,
                    warnViewType
                )
            )
        }
        // Clearing the remembered package makes the next event for this app run the full check
        // again.
        lastPackageName = ""
        return true
    }


    // 应用即将被限制时显示的提醒弹窗
    private fun showThreeMinTipDialog(appName: String, remainSeconds: Int) {
        // Seconds are widened to Long before multiplying and then shown by formatRemainText, so
        // 180 appears as 3 minutes.
        val remainMillis = remainSeconds * 1000L
        // Any Throwable from building or showing the dialog is logged and caught, so it never
        // leaves the handler callback.
        try {
            val remainText = formatRemainText(remainMillis)
            LockDialog.show(
                ResourceUtils.getAppString(StringIds.tipTitle),
                ResourceUtils.getAppStringFormatted(StringIds.tipMessage, appName, remainText),
                ResourceUtils.getAppString(StringIds.tipConfirm),
                "",
                5000L, cancelable = true
            )
            LogUtils.i(TAG, "应用即将限制提醒 已弹出")
        } catch (t: Throwable) {
            LogUtils.e(TAG, "showBlockTipDialog3Min Throwable = $t")
        }
    }

    // 在剩余时间只剩 3 分钟时安排提醒弹窗
    private fun scheduleThreeMinTip(appName: String, remainSeconds: Int) {
        // Only one foreground reminder exists at a time; a new schedule first drops the old one.
        threeMinTipRunnable?.let { handler.removeCallbacks(it) }

        val enabled: Boolean = AppSetting.BlockTipDialogSetting.getValue()
        // Nothing is posted when the setting is off or fewer than 5 seconds remain, and in that
        // case the old reminder stays removed.
        if (enabled && remainSeconds >= 5) {
            // Example: 600 s left gives a delay of 420,000 ms and a dialog for 180 s; 100 s left
            // gives delay 0 and a dialog for 100 s, shown as 2 minutes.
            val delay = max(remainSeconds * 1000L - 180000L, 0L)
            threeMinTipRunnable = Runnable {
                showThreeMinTipDialog(appName, minOf(remainSeconds, 180))
            }
            handler.postDelayed(threeMinTipRunnable!!, delay)
        }
    }

    /**
     * 根据当前限制设置判断是否在应用完全拦截前3分钟给出提醒弹窗。
     * 若开关开启：
     *  - 剩余时间 > 3 分钟：安排在剩余 - 3分钟时刻弹窗
     *  - 剩余时间 <= 3 分钟：立即弹出提示
     * 开关关闭：取消可能存在的定时任务。
     */
    private fun scheduleTipTask(pkgName: String, appName: String, remainSeconds: Int) {
        val enabled: Boolean =
            AppSetting.BlockTipDialogSetting.getValue()
        // The earlier reminder for this package is taken off the handler first; its map entry is
        // overwritten or removed below.
        var task: Runnable? = tipTasks.get(pkgName)
        if (task != null) {
            handler.removeCallbacks(task)
        }
        if ((enabled && remainSeconds >= 5)) {
            val delayMs =
                max((remainSeconds * 1000L) - (3 * 60 * 1000L), 0L)
            task = Runnable {
                showThreeMinTipDialog(appName, minOf(remainSeconds, 180))
            }
            // Stored in the map before posting, so cancelPackageTasks can find and remove it.
            tipTasks.put(pkgName, task)
            handler.postDelayed(
                task, delayMs
            )
        } else {
            tipTasks.remove(pkgName)
        }
    }

    // 音频播放时的应用限制检查
    suspend fun checkAudioLimit(pkgName: String, warnViewType: WarnAction): Boolean {
        // Uses the same rule evaluation as checkAppLimit, but without the lastPackageName skip or
        // the main-dispatcher switch, and with timers kept per package. Returns true only when a
        // warning is shown now.
        val rules = getAppRules()
        val matched = rules.filter {
            it.IsEnabled && it.isTodayMatched() && !it.AppPackageNames
                .isEmpty() && it.AppPackageNames.contains(pkgName)
        }
        val appName: String = ApplicationUtils.instance.getAppNamePackageName(pkgName)
        val prefix = "【" + appName + " " + warnViewType + " Audio】"
        if (matched.isEmpty()) {
            LogUtils.i(TAG, "$prefix 应用限制策略音频开始处理 $pkgName, 没有限制 自由使用")
            return false
        }

        LogUtils.i(TAG, "$prefix 应用限制策略音频开始处理 $pkgName, 匹配到 ${matched.size} 个规则:")
        var limitMessage: String = ""
        var hasLimited = false
        var minRemainSeconds = Int.MAX_VALUE
        for (item in matched) {
            LogUtils.i(TAG, "$prefix 规则 - ${item.TagName}: ${GsonUtil.toJson(item)}")
            if (item.RuleType == 3) {
                LogUtils.i(
                    TAG,
                    prefix + " 【" + item.TagName + "】" + appName + " 直接禁用"
                )
                // Direct blocking drops this package's pending countdown and reminder; the warning
                // gets an empty activity name.
                cancelPackageTasks(pkgName)

                val warnText = if ((item.TagName.length > 0)) "【" + item.TagName + "】" + ResourceUtils.getAppString(
                    StringIds.disabledHint
                ) else ResourceUtils.getAppString(StringIds.disabledHint)

                AppManager.showWarn(
                    AppManagerWarnModel(
                        pkgName, "", warnText, warnViewType
                    )
                )

                return true
            }
            val appPkgNames: List<String> = item.AppPackageNames

            var remainSeconds = -1
            var durationEnabled = false
            var durationRemain = -1
            var durationUsed = 0
            var durationLimit = -1
            // 1 时长规则
            if ((item.RuleType == 0 || item.RuleType == 1) && item.CanUseSecond > 0) {
                var used: Long
                // As on the foreground path, mode 1 counts this package only and other modes the
                // whole rule group.
                if ((item.CanUseSecondMode == 1)) {
                    used = AppTimeDataManager.instance.getPackageDuration(pkgName)
                } else {
                    used = AppTimeDataManager.instance.getPackagesDuration(appPkgNames)
                }
                var backup: Long
                if ((item.CanUseSecondMode == 1)) {
                    backup = AppTimeRecord.getPendingDuration(pkgName)
                } else {
                    backup = AppTimeRecord.getPendingDurations(appPkgNames)
                }

                // The millisecond sum, pending time included, is narrowed to Int and then
                // truncated to whole seconds.
                val usedMillis: Int = ((used + backup)).toInt()

                durationUsed = (usedMillis / 1000)

                durationLimit = item.CanUseSecond
                durationRemain = durationLimit - durationUsed
                LogUtils.i(
                    TAG,
                    prefix + " 时长限制 ，【" + item.TagName + "】" + appName +
                            " 限制时长=" + durationLimit + "秒, 已用时长=" + durationUsed + "秒, 剩余时长=" + durationRemain + "秒"
                )
                durationEnabled = true
            } else {
                LogUtils.i(
                    TAG, prefix + " 没有时长限制 ，【" + item.TagName + "】" + appName
                )
            }

            // 2 时间段规则
            if ((item.RuleType == 0 || item.RuleType == 2) && !item.UsableTimes
                    .isEmpty()
            ) {
                val modeDesc: String = (if ((item.UsableTimesModel == 0)) "可用" else "禁用")
                val rangesDesc: String =
                    item.UsableTimes.joinToString(", ") { it: RuleUsableTimes? ->
                        it!!.Start + "-" + it!!.End
                    }
                var inRange: Boolean = false
                var minWaitSeconds: Int = Int.MAX_VALUE
                var chosenSlotDesc: String = ""
                for (usableTime in item.UsableTimes) {
                    usableTime!!.currentDayChanged()
                    if (usableTime!!.isInDurationNoEnd()) {
                        inRange = true
                        chosenSlotDesc = usableTime!!.Start + "-" + usableTime!!.End
                        remainSeconds = ceil((usableTime!!.canUseDuration() / 1000.0))
                            .toInt()
                        break
                    } else {
                        val wait: Int =
                            ceil((usableTime!!.nextCanUseDuration() / 1000.0))
                                .toInt()
                        if (wait > 0 && wait < minWaitSeconds) {
                            minWaitSeconds = wait
                        }
                    }
                }
                var result: String = ""
                if (item.UsableTimesModel == 0) {
                    if (inRange) {
                        result = "命中可用时间段[" + chosenSlotDesc + "]，剩余" + remainSeconds + "秒"
                    } else {
                        result = "当前不在可用时间段内，拦截"
                        remainSeconds = 0
                    }
                } else {
                    if (inRange) {
                        result = "命中禁用时间段[" + chosenSlotDesc + "]，立即拦截"
                        remainSeconds = 0
                    } else {
                        var fallback = minWaitSeconds
                        if (fallback == Int.MAX_VALUE) {
                            fallback = secondsUntilDayEnd()
                        }
                        result = "当前不在禁用时间段内，可用" + fallback + "秒"
                        remainSeconds = fallback
                    }
                }
                LogUtils.i(
                    TAG, prefix + " 时间段限制 ，【" + item.TagName + "】" + appName +
                            " 模式=" + modeDesc + "，时间段=[" + rangesDesc + "]，结果=" + result
                )
            } else {
                LogUtils.i(
                    TAG, prefix + " 没有时间段限制 ，【" + item.TagName + "】" + appName
                )
            }

            // 4 该规则是否生效
            val hasDuration = durationEnabled
            // remainSeconds is left at -1 only when no slot limit applied, so hasSlot marks an
            // evaluated slot limit.
            val hasSlot = (remainSeconds >= 0)
            var effectiveRemain: Int
            var violationMsg: String
            if (hasDuration && hasSlot) {
                effectiveRemain = kotlin.math.min(durationRemain, remainSeconds).toInt()
                violationMsg = if ((durationRemain > remainSeconds)) {
                    "【" + item.TagName + "】" + ResourceUtils.getAppString(StringIds.timeRangeLimitHint)
                } else {
                    "【" + item.TagName + "】" + ResourceUtils.getAppString(StringIds.durationLimitHint)
                }
            } else if (hasDuration) {
                effectiveRemain = durationRemain
                violationMsg = "【" + item.TagName + "】" + ResourceUtils.getAppString(StringIds.durationLimitHint)
            } else if (hasSlot) {
                effectiveRemain = remainSeconds
                violationMsg = "【" + item.TagName + "】" + ResourceUtils.getAppString(StringIds.timeRangeLimitHint)
            } else {
                continue
            }

            // 5 记录命中状态
            val stateText: String =
                (if ((hasDuration && hasSlot)) if ((durationRemain <= remainSeconds)) "时长限制生效" else "时间段限制生效" else if (hasDuration) "时长限制生效" else if (hasSlot) "时间段限制生效" else "无限制")
            val actionText: String
            if (effectiveRemain > 0) {
                actionText = "倒计时" + effectiveRemain + "秒"
            } else {
                actionText = "立即拦截"
            }
            LogUtils.i(
                TAG,
                "应用限制策略音频 " + "【" + item.TagName + "】" + appName + " ," + "已用=" + durationUsed + "秒,时长限制=" + durationLimit + "秒" + "(剩余" + durationRemain + "秒),时间段限制剩余=" + remainSeconds + "秒,最终=" + stateText + "," + actionText
            )

            // 6 最小剩余时间
            if (effectiveRemain < minRemainSeconds) {
                // The strict comparison above keeps the earlier rule's message on ties.
                minRemainSeconds = effectiveRemain
                limitMessage = violationMsg
            }
            // Counted even when the remaining time is negative, so a used-up budget still blocks.
            hasLimited = true
        }

        // 7 汇总最终结果
        if (!hasLimited) {
            LogUtils.i(TAG, "应用限制策略音频 " + appName + " 所有匹配规则都没有限制 自由使用")
            return false
        }

        LogUtils.i(
            TAG,
            "所有限制策略音频 " + appName + ",所有规则中最小剩余时间 minRemainTime=" + minRemainSeconds + " 秒,limitMessage = " + limitMessage
        )

        if (minRemainSeconds > 0) {
            LogUtils.i(
                TAG,
                "应用限制策略音频 " + appName + ", " + limitMessage + " 倒计时 minRemainTime = " + minRemainSeconds
            )
            // Replaces any earlier audio countdown and reminder for this package, so each package
            // has at most one of each pending.
            cancelPackageTasks(pkgName)
            scheduleTipTask(pkgName, appName, minRemainSeconds)
            val runnable = Runnable {
                onAudioRemainTimeReached(appName, limitMessage, warnViewType, pkgName)
            }
            // Stored under the package before posting, so a later cancelPackageTasks can remove
            // it.
            audioTasks.put(pkgName, runnable)
            handler.postDelayed(runnable, minRemainSeconds * 1000L)
            return false
        }

        LogUtils.i(
            TAG,
            "应用限制策略音频 " + appName + ", " + limitMessage + " 准备返回home 使用actionHome AppManagerWarnView warnViewType = " + warnViewType
        )
        // Pending timers for the package are dropped before the immediate warning.
        cancelPackageTasks(pkgName)
        AppManager.showWarn(
            AppManagerWarnModel(
                pkgName, "", limitMessage, warnViewType
            )
        )

        return true;
    }

    /**
     * Runs when an audio countdown ends; unlike onRemainTimeReached it does not check canShowWarn,
     * sends no status report, and leaves lastPackageName and the audioTasks entry unchanged.
     */
    private fun onAudioRemainTimeReached(
        appName: String,
        limitMessage: String,
        warnViewType: WarnAction,
        pkgName: String
    ) {
        LogUtils.i(
            TAG,
            "应用限制策略音频 " + appName + " createRemainAudioTimeRunnable " + limitMessage + " warnViewType = " + warnViewType
        )

        AppManager.showWarn(
            AppManagerWarnModel(
                pkgName, "", limitMessage, warnViewType
            )
        )
    }

    companion object {
        private const val TAG: String = "P4buAppDataAppRuleManager"

        /**
         * Taken from SingletonHelper when the companion is initialized; the private constructor
         * stops code outside the class from creating more managers.
         */
        val instance: AppRuleManager = SingletonHelper.getInstance()

        private object SingletonHelper {
            private val appRuleTimeTaskHandler = AppRuleManager()

            fun getInstance(): AppRuleManager {
                return appRuleTimeTaskHandler
            }
        }

        // 倒计时结束：提示限制并清空当前包名
        private fun onRemainTimeReached(
            appName: String,
            limitMessage: String,
            warnViewType: WarnAction,
            appRuleTimeTaskHandler: AppRuleManager,
            pkgName: String
        ) {
            // Runs on the main thread from the posted runnable; the manager comes in as a
            // parameter because this function belongs to the companion.
            LogUtils.i(
                TAG,
                "应用限制策略 " + appName + " mRemainTimeRunable " + limitMessage + " 准备返回home actionHome warnViewType = " + warnViewType
            )
            StatusReporter.getInstance().report(
                false, P4buApplication.context,
                "AppRuleManager mRemainTimeRunable 到时间 warnViewType = " + warnViewType
            )
            // The warning is skipped when canShowWarn returns false, but the status report above
            // is still sent.
            if (P4buApplication.canShowWarn()) {
                AppManager.showWarn(
                    AppManagerWarnModel(
                        pkgName,
                        "",
                        limitMessage,
                        warnViewType
                    )
                )
            }
            // Cleared in both cases, so the next event for this package runs the full check.
            appRuleTimeTaskHandler.lastPackageName = ""
        }
    }
}
