/*
 * Checks TimeUtils' formatting in the default time zone, the start of today, and the text made
 * from a weekday bit mask.
 */
package com.briteto.p4bu.common.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

class TimeUtilsTest {

    @Test
    fun formatsLocalTimeAndTodayStart() {
        // Calendar.MARCH is zero-based, yet it formats as "03". Milliseconds are left as they
        // were, but the pattern stops at seconds.
        val t = Calendar.getInstance().apply { set(2024, Calendar.MARCH, 5, 7, 8, 9) }.timeInMillis
        assertEquals("2024-03-05 07:08:09", TimeUtils.formatTime(t))
        // formatDateTime and TimeFormatUtils.format use the same default pattern as formatTime.
        assertEquals(TimeUtils.formatTime(t), TimeUtils.formatDateTime(t))
        assertEquals(TimeUtils.formatTime(t), TimeFormatUtils.format(t))
        assertEquals("07:08", TimeUtils.formatTime(t, "HH:mm"))

        val start = TimeUtils.getInstance().getTodayStartMillis()
        assertEquals("00:00:00.000", TimeUtils.formatTime(start, "HH:mm:ss.SSS"))
        // The start of today lies between 0 and 24 hours before now.
        assertTrue(System.currentTimeMillis() - start in 0 until 24 * 3600_000L)
    }

    @Test
    fun weekDayTextFollowsTheFlagMask() {
        assertEquals("周一", TimeUtils.getWeekDayNameText(TimeUtils.toWeekDayFlag(Calendar.MONDAY)))
        assertEquals("周日", TimeUtils.getWeekDayNameText(TimeUtils.toWeekDayFlag(Calendar.SUNDAY)))
        // The bits 1, 4 and 32 give Monday, Wednesday and Saturday, so the mask counts from Monday
        // at bit 0, and the names are joined by "、" in that order.
        assertEquals("周一、周三、周六", TimeUtils.getWeekDayNameText(1 or 4 or 32))
        // 127 sets the seven low bits, every day, which gives one combined word instead of seven
        // names.
        assertEquals("每天", TimeUtils.getWeekDayNameText(127))
        // An empty mask gives an empty string.
        assertEquals("", TimeUtils.getWeekDayNameText(0))
    }
}
