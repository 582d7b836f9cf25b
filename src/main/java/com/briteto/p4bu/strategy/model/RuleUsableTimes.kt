/*
 * Holds one daily window as "H:mm" Start and End strings plus the millisecond range they resolve
 * to today. currentDayChanged fills timeRange, and the duration checks and toString read it
 * against the current clock. They index timeRange, which starts empty, so currentDayChanged must
 * run before any of them.
 */
package com.briteto.p4bu.strategy.model

import java.util.Calendar
import java.util.TimeZone

/**
 * 具体的 每天的时间配置
 */
class RuleUsableTimes() {
    // 开始时间
    var Start: String = ""

    //结束时间
    var End: String = ""

    // 时间段开始-结束，时间策略 毫秒
    var timeRange: LongArray = longArrayOf()

    /**
     * 是否在具体时间段内
     */
    fun isInDurationNoEnd():Boolean{
        var currentTimeMillis = System.currentTimeMillis()

        // The window is half-open: with 09:00 to 10:00, 10:00:00 exactly is already outside.
        if (currentTimeMillis < timeRange[0]|| currentTimeMillis >= timeRange[1]){
            return false
        }

        // Remaining time rounded up to whole seconds, so 1 ms left counts as 1 second.
        var restSeconds = Math.ceil((timeRange[1] - currentTimeMillis) / 1000.0);
        if (restSeconds.toInt() <= 0) {
            return false
        }

        return true
    }

    fun canUseDuration(): Long {
        if (isInDurationNoEnd()) {
            var currentTimeMillis = System.currentTimeMillis()
            // An End of "23:59" resolves to 23:59:00, so 2000 ms are added; at 23:58:30 the result
            // is 32000 instead of 30000.
            var result = if (End == "23:59") {
                timeRange[1] - currentTimeMillis + 2000
            } else timeRange[1] - currentTimeMillis
            // Clamped so callers never get a negative duration.
            if(result < 0){
                return 0
            }
            return result
        }
        return 0L
    }

    fun nextCanUseDuration(): Long {
        var currentTimeMillis = System.currentTimeMillis()
        // Not clamped: with Start 09:00, this gives 1800000 at 08:30 and a negative value once the
        // window has begun.
        return timeRange[0] - currentTimeMillis
    }

    override fun toString (): String {
        return "\n时间策略：$Start - $End timeRange = ${timeRange[0]}-${timeRange[1]}" +
                "\n currentTimeMillis = ${System.currentTimeMillis()}"
    }

    /**
     * Hour 24 ignores min and gives 23:59:59; other hours get second 0, while the date and
     * milliseconds stay those of now.
     */
    fun getCalendarByTime(hour: Int, min: Int): Calendar {
        var calendar = Calendar.getInstance();
        if (hour == 24) {
            calendar.set(Calendar.HOUR_OF_DAY, 23)
            calendar.set(Calendar.MINUTE, 59)
            calendar.set(Calendar.SECOND, 59)
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, min)
            calendar.set(Calendar.SECOND, 0)
        }

        return calendar
    }

    fun  currentDayChanged(){
        try {
            // Start and End must be "H:mm" and both resolve to today's date, so this must run
            // again after the day changes. A missing part or non-number throws, which leaves an
            // empty range [0, 0] that no time is in.
            var startParts = Start.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val startHour = startParts[0].toInt()
            val startMin = startParts[1].toInt()
            val start = this.getCalendarByTime(startHour, startMin)
            Calendar.getInstance().timeZone = TimeZone.getDefault()

            var endParts = End.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val endHour = endParts[0].toInt()
            val endMin = endParts[1].toInt()
            val end = this.getCalendarByTime(endHour, endMin)
            // No order check: if End is earlier than Start, no time falls in the range.
            timeRange = longArrayOf(start.timeInMillis, end.timeInMillis)
        } catch (e: Exception) {
            timeRange = longArrayOf(0L, 0L)
        }

    }

}
