/*
 * Describes one time rule: its enabled flag, week-day bitmask, daily windows as RuleUsableTimes,
 * covered packages and second-mode settings. Only isTodayMatched has logic; it tests the bitmask
 * against today's day in the configured or the default time zone.
 */
package com.briteto.p4bu.strategy.model

import com.briteto.p4bu.appsetting.AppSetting
import com.briteto.p4bu.common.utils.TimeUtils
import java.util.Calendar
import java.util.TimeZone

/**
 * 用户使用 具体到某一天的时间策略
 *
 */
class TimeRangeRuleItem() {
    /**
     * 是否启用
     */
    var IsEnabled: Boolean = false
    var TagId: String = ""
    var TagName: String = ""
    /**
     * 规则类型
     */
    var RuleType: Int = 0

    /**
     * 策略被激活的星期（bit 标识法）
     */
    var WeekDay: Int = 0
    /**
     * 可用时间段列表
     */
    var UsableTimes: List<RuleUsableTimes> = arrayListOf()

    /**
     * 包含的应用列表
     */
    var AppPackageNames: List<String> = arrayListOf()

    /**
     * 是否是秒级模式
     */
    var CanUseSecondMode: Int = 0

    /**
     * 秒级模式，是否包含launcher
     */
    var SecondIncludeLauncher: Int = 0

    /**
     * 秒级模式， 是否包含白名单应用
     */
    var SecondIncludeWhiteApp: Int = 0
    /**
     * 时间总量
     */
    var CanUseSecond: Int = -1


    /**
     * 可用时间段的类型
     */
    var UsableTimesModel: Int = 0

    fun isTodayMatched(): Boolean {
        // A mask of zero or below never matches any day.
        if(WeekDay <= 0){
            return false
        }
        val calendar = Calendar.getInstance()
        val timezoneSetting = AppSetting.LimitTimeZoneSetting.instance.value
        // An empty setting keeps the device default zone; TimeZone.getTimeZone falls back to GMT
        // for an unknown ID.
        if (timezoneSetting.isNotEmpty()) {
            calendar.timeZone = TimeZone.getTimeZone(timezoneSetting)
        }
        var todayWeek = TimeUtils.toWeekDayFlag(calendar.get(Calendar.DAY_OF_WEEK))
        // The and binds before !=, so this tests the masked bits; e.g. WeekDay 3 with a today flag
        // of 2 gives 2, which is true.
        return WeekDay and todayWeek != 0
    }
}
