/*
 * Shows the rules of the strategy for the mode stored under "current_mode" and refreshes them on
 * every resume. refreshPlanView loads that mode's strategy and setting strategy from the database
 * and builds display items with buildScreenRuleList and buildClassRuleList. When a strategy has no
 * new-style rules, those builders convert its older time fields through TimeLockManager. The items
 * go into two adapters, and two text views get a mode summary (chosen by resolveControlMode) and a
 * summary of the suspension settings. The adapters are created with the fragment, so
 * setupRecyclerViews only attaches them to their lists.
 */
package com.briteto.p4bu.setting.fragments

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briteto.p4bu.appsetting.AppSetting
import com.briteto.p4bu.common.base.BaseFragment
import com.briteto.p4bu.common.utils.GsonUtil
import com.briteto.p4bu.common.utils.TimeUtils
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.ii.lib.entities.SettingItem
import com.briteto.p4bu.ii.lib.entities.StrategyTable
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import com.briteto.p4bu.setting.adapter.TimePlanRuleAdapter
import com.briteto.p4bu.setting.bean.TimePlanRuleItem
import com.briteto.p4bu.strategy.manager.TimeLockManager
import extensions.formatStringRes
import extensions.stringRes
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds

class TimePlanFragment : BaseFragment(LayoutIds.fragment_time_plan) {

    companion object {
        private const val TAG = "TimePlanFragment"
    }

    /**
     * Each list owns its own adapter instance; one shared adapter would make both lists show the
     * same items.
     */
    private val screenRuleAdapter = TimePlanRuleAdapter()
    private val classRuleAdapter = TimePlanRuleAdapter()

    /**
     * bindRecyclerView skips a view that is not found instead of failing, so a layout without one
     * of these lists still works.
     */
    override fun setupRecyclerViews() {
        bindRecyclerView(ViewIds.rv_screen_rules, screenRuleAdapter)
        bindRecyclerView(ViewIds.rv_class_rules, classRuleAdapter)
    }

    /**
     * Refreshing on every resume makes changes to the mode or strategy made on other screens show
     * when the user comes back.
     */
    override fun onResume() {
        super.onResume()
        refreshPlanView()
    }

    private fun bindRecyclerView(viewId: Int, adapter: RecyclerView.Adapter<*>) {
        (findCachedViewById(viewId) as RecyclerView?)?.apply {
            layoutManager = LinearLayoutManager(this@TimePlanFragment.context)
            this.adapter = adapter
            // Nested scrolling is turned off so this list does not scroll on its own inside a
            // scrolling parent.
            isNestedScrollingEnabled = false
        }
    }

    /**
     * The strategy and setting strategy may be null. Each builder then returns a placeholder item
     * or text instead of failing.
     */
    private fun refreshPlanView() {
        val mode = PrefsHelper.getInstance().getString("current_mode")
        val strategy = P4buApplication.db.getStrategy(mode)
        val settingStrategy = P4buApplication.db.getSettingStrategy(mode)
        val screenRules = buildScreenRuleList(strategy)
        val classRules = buildClassRuleList(strategy)

        // toMutableList gives each adapter a new list of its own rather than the builder's result.
        screenRuleAdapter.setNewData(screenRules.toMutableList())
        classRuleAdapter.setNewData(classRules.toMutableList())

        val tvModeSettingContent = findCachedViewById(ViewIds.tv_mode_setting_content) as TextView?
        tvModeSettingContent?.text = buildModeSummary(strategy, settingStrategy?.setting)

        val tvAppSettingContent = findCachedViewById(ViewIds.tv_app_setting_content) as TextView?
        tvAppSettingContent?.text = buildSettingSummary()
    }

    /**
     * Returns one item per enabled screen rule, numbered from 1. A null strategy or an empty
     * result gives a single placeholder item that is marked closed.
     */
    private fun buildScreenRuleList(
        strategy: StrategyTable?,
    ): List<TimePlanRuleItem> {
        if (strategy == null) {
            return listOf(TimePlanRuleItem(stringRes(StringIds.screen_rule_no_strategy), isOpen = false))
        }

        val timeRangeRules = strategy.timeRangeRules ?: emptyList()
        val timeRanges = strategy.timeRanges ?: emptyList()
        // Older strategies only carry time ranges; convert them when no rules are set.
        val oldRuleFallbackEnabled = timeRangeRules.isEmpty() && timeRanges.isNotEmpty()
        val effectiveRules = if (oldRuleFallbackEnabled) {
            TimeLockManager.getInstance().convertToTimeRangeRules(timeRanges)
        } else {
            timeRangeRules
        }
        LogUtils.d(
            TAG,
            "buildScreenRuleList source=${if (oldRuleFallbackEnabled) "converted" else "raw"}," +
                "oldTimeRangesJson=${GsonUtil.toJson(timeRanges)}, " +
                "effectiveTimeRulesJson=${GsonUtil.toJson(effectiveRules)}"
        )
        // Disabled rules are filtered out before numbering, so with A enabled, B disabled and C
        // enabled, the titles are "1. A" and "2. C". takeIf turns an empty list into null, so the
        // elvis branch returns the screen_rule_empty placeholder.
        return effectiveRules
            .filter { rule -> rule.IsEnabled }
            .takeIf { rules -> rules.isNotEmpty() }
            ?.mapIndexed { index, rule ->
                val tagName = rule.TagName.ifBlank { rule.TagId }
                val weekText = TimeUtils.getWeekDayNameText(rule.WeekDay)
                val durationText = formatCanUseDuration(rule.CanUseSecond)
                // Type 3 rules show the type 3 label in the duration text in place of a computed
                // duration.
                val scheduleModeValue = if (rule.RuleType == 3) {
                    formatStringRes(StringIds.rule_can_use_duration, stringRes(StringIds.rule_type3_label))
                } else {
                    formatStringRes(StringIds.rule_can_use_duration, durationText)
                }
                val usableTimesModelTitle = stringRes(
                    if (rule.UsableTimesModel == 1) StringIds.usable_times_title_model_1 else StringIds.usable_times_title
                )
                // Time windows are joined with "、" as Start-End. A null or empty list shows the
                // empty placeholder.
                val usableTimesText = (rule.UsableTimes ?: emptyList()).joinToString("、") {
                    "${it.Start}-${it.End}"
                }.ifEmpty { stringRes(StringIds.empty_placeholder) }
                val timeParamsText = if (rule.RuleType == 3) {
                    stringRes(StringIds.rule_type3_time_params)
                } else {
                    "$usableTimesModelTitle：$usableTimesText"
                }
                // Type 1 shows only the duration, type 2 only the time windows, and type 3 only
                // its label. Any other type shows the duration and the windows on two lines.
                val typedSummary = when (rule.RuleType) {
                    1 -> scheduleModeValue
                    2 -> timeParamsText
                    3 -> stringRes(StringIds.rule_type3_label)
                    else -> "$scheduleModeValue\n$timeParamsText"
                }
                // isOpen is always true here because disabled rules were filtered out above.
                TimePlanRuleItem(
                    title = "${index + 1}. $tagName",
                    week = weekText,
                    strategy = typedSummary,
                    isOpen = rule.IsEnabled
                )
            }
            ?: listOf(TimePlanRuleItem(stringRes(StringIds.screen_rule_empty), isOpen = false))
    }

    /**
     * Works like buildScreenRuleList but for app and class rules, and adds a line naming the apps
     * each rule covers.
     */
    private fun buildClassRuleList(
        strategy: StrategyTable?,
    ): List<TimePlanRuleItem> {
        if (strategy == null) {
            return listOf(TimePlanRuleItem(stringRes(StringIds.class_rule_no_strategy), isOpen = false))
        }

        val existingAppRules = strategy.appRules ?: emptyList()
        val appTimes = strategy.AppTimes ?: emptyList()
        val classTimes = strategy.classTimes ?: emptyList()
        // Older strategies only carry app and class times; convert them when no rules are set.
        val oldRuleFallbackEnabled = existingAppRules.isEmpty() && (appTimes.isNotEmpty() || classTimes.isNotEmpty())
        val effectiveAppRules = if (oldRuleFallbackEnabled) {
            TimeLockManager.getInstance().convertToAppRules(appTimes, classTimes)
        } else {
            existingAppRules
        }
        LogUtils.d(
            TAG,
            "buildClassRuleList source=${if (oldRuleFallbackEnabled) "converted" else "raw"}," +
                "oldAppTimesJson=${GsonUtil.toJson(appTimes)}, " +
                "oldClassTimesJson=${GsonUtil.toJson(classTimes)}," +
                "effectiveAppRulesJson=${GsonUtil.toJson(effectiveAppRules)}"
        )
        return effectiveAppRules
            .filter { rule -> rule.IsEnabled }
            .takeIf { rules -> rules.isNotEmpty() }
            ?.mapIndexed { index, rule ->
                val tagName = rule.TagName.ifBlank { rule.TagId.ifBlank { stringRes(StringIds.class_rule_default_tag) } }
                // Blank package names are dropped and duplicates removed before the name lookup,
                // so a package listed twice shows once. When no package remains, the no-apps text
                // is shown, and the names are joined with a full-width comma.
                val appNames = (rule.AppPackageNames ?: emptyList())
                    .filter { packageName -> packageName.isNotBlank() }
                    .distinct()
                    .map { packageName -> ApplicationUtils.instance.getAppNamePackageName(packageName) }
                    .ifEmpty { listOf(stringRes(StringIds.class_rule_no_apps)) }
                    .joinToString("，")
                val weekText = TimeUtils.getWeekDayNameText(rule.WeekDay)
                val durationText = formatCanUseDuration(rule.CanUseSecond)
                val scheduleModeValue = if (rule.RuleType == 3) {
                    formatStringRes(StringIds.rule_can_use_duration, stringRes(StringIds.rule_type3_label))
                } else {
                    formatStringRes(StringIds.rule_can_use_duration, durationText)
                }
                val usableTimesModelTitle = stringRes(
                    if (rule.UsableTimesModel == 1) StringIds.usable_times_title_model_1 else StringIds.usable_times_title
                )
                val usableTimesText = (rule.UsableTimes ?: emptyList()).joinToString("、") {
                    "${it.Start}-${it.End}"
                }.ifEmpty { stringRes(StringIds.empty_placeholder) }
                val timeParamsText = if (rule.RuleType == 3) {
                    stringRes(StringIds.rule_type3_time_params)
                } else {
                    "$usableTimesModelTitle：$usableTimesText"
                }
                val typedSummary = when (rule.RuleType) {
                    1 -> scheduleModeValue
                    2 -> timeParamsText
                    3 -> stringRes(StringIds.rule_type3_label)
                    else -> "$scheduleModeValue\n$timeParamsText"
                }
                // The apps line comes first, then the same type-based summary used for screen
                // rules.
                TimePlanRuleItem(
                    title = "${index + 1}. $tagName",
                    week = weekText,
                    strategy = "${formatStringRes(StringIds.class_rule_apps, appNames)}\n$typedSummary",
                    isOpen = rule.IsEnabled
                )
            }
            ?: listOf(TimePlanRuleItem(stringRes(StringIds.class_rule_empty), isOpen = false))
    }

    /**
     * A null strategy gives the no-strategy text. Otherwise the result is either a forced-mode
     * line or one block per enabled mode range.
     */
    private fun buildModeSummary(
        strategy: StrategyTable?,
        settings: MutableList<SettingItem>?
    ): String {
        if (strategy == null) {
            return stringRes(StringIds.mode_summary_no_strategy)
        }

        val controlMode = resolveControlMode(strategy, settings)
        // Only 1 (forced control) and 2 (forced non-control) are fixed modes. 0, -1 and any other
        // value fall through to listing the enabled mode ranges.
        return when (controlMode) {
            1 -> formatStringRes(StringIds.mode_summary_forced, stringRes(StringIds.mode_control))
            2 -> formatStringRes(StringIds.mode_summary_forced, stringRes(StringIds.mode_non_control))
            else -> {
                // When no range is enabled, the summary is the mode_summary_empty text.
                val enabledModeRanges = strategy.modeRanges.filter { modeRange -> modeRange.IsEnabled }
                if (enabledModeRanges.isEmpty()) {
                    stringRes(StringIds.mode_summary_empty)
                } else {
                    // Each enabled range becomes a header line and its times. Only the mode string
                    // "CONTROL" gets the control label; any other value is shown as non-control.
                    enabledModeRanges.joinToString("\n") { modeRange ->
                        val modeText = when (modeRange.mode) {
                            "CONTROL" -> stringRes(StringIds.mode_control)
                            else -> stringRes(StringIds.mode_non_control)
                        }
                        // groupBy keeps the weekdays in first-seen order. For example, times (day
                        // 1, 08:00-09:00), (day 2, 10:00-11:00), (day 1, 18:00-19:00) give day 1
                        // "08:00-09:00、18:00-19:00", then "；", a line break and day 2. A range
                        // with no times shows mode_range_no_times.
                        val weekParams = modeRange.usableTimes
                            .groupBy { usableTime -> usableTime.weekDay }
                            .entries
                            .joinToString("；\n") { (weekDay, usableTimes) ->
                                val weekText = TimeUtils.getWeekDayNameText(weekDay)
                                val timeText = usableTimes.joinToString("、") { usableTime ->
                                    "${usableTime.start}-${usableTime.end}"
                                }
                                "$weekText $timeText"
                            }
                            .ifEmpty { stringRes(StringIds.mode_range_no_times) }
                        "$modeText：\n$weekParams"
                    }
                }
            }
        }
    }

    /**
     * Returns the forced mode from the settings, falling back to the strategy's
     * ForceControl switch (1 when enabled, -1 otherwise).
     */
    private fun resolveControlMode(
        strategy: StrategyTable,
        settings: MutableList<SettingItem>?
    ): Int {
        // A settings entry keyed by ForceControlSetting.key takes precedence over the strategy's
        // switch, even when that entry is disabled.
        val forceSetting = settings?.firstOrNull { setting -> setting.code == AppSetting.ForceControlSetting.key }
        if (forceSetting == null) {
            // With no such setting, an enabled ForceControl switch gives 1. A disabled or missing
            // switch gives -1.
            val forceSwitch = strategy.switchs.firstOrNull { switch -> switch.Code == "ForceControl" }
            return if (forceSwitch?.IsEnabled == true) 1 else -1
        }
        // A disabled setting gives 0. An enabled setting parses its value, so "2" gives 2 (forced
        // non-control), and a non-numeric value gives 0.
        return if (forceSetting.IsEnabled) forceSetting.value.toIntOrNull() ?: 0 else 0
    }

    /**
     * Each part is an empty string when its condition is off and is then filtered out. The
     * remaining parts are joined with "；", and when nothing remains, the empty placeholder is
     * returned.
     */
    private fun buildSettingSummary(): String {
        val settings = listOf(
            if (AppSetting.isControlSuspended()) {
                "${stringRes(StringIds.suspend_end_time_label)}：${TimeUtils.formatDateTime(AppSetting.SuspendEndTimeSetting.value.toLong())}"
            } else {
                ""
            },
            if (AppSetting.SuspensionOfControlSetting.value) {
                stringRes(StringIds.suspension_of_control_enabled)
            } else {
                ""
            }
        )
            .filter { item -> item.isNotBlank() }
            .joinToString("；")

        return settings.ifBlank { stringRes(StringIds.empty_placeholder) }
    }

    /**
     * Zero or a negative number of seconds gives duration_none. Otherwise the text lists the
     * hours, minutes and seconds that are not zero. For example, 3725 gives 1 hour, 2 minutes and
     * 5 seconds, and 3600 gives only 1 hour.
     */
    private fun formatCanUseDuration(seconds: Int): String {
        if (seconds <= 0) {
            return stringRes(StringIds.duration_none)
        }
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        val remainSeconds = seconds % 60
        return buildString {
            if (hours > 0) append("${hours}${stringRes(StringIds.unit_hour)}")
            if (minutes > 0) append("${minutes}${stringRes(StringIds.unit_minute)}")
            // Seconds are shown when they are not zero, or when hours and minutes are both zero.
            // So 45 shows 45 seconds, while 60 shows only 1 minute.
            if (remainSeconds > 0 || (hours == 0 && minutes == 0)) {
                append("${remainSeconds}${stringRes(StringIds.unit_second)}")
            }
        }
    }
}
