/*
 * Exercises AppSetting's typed settings. Values are written through instance.value and read
 * through value, or the other way round, so both paths must reach the same store and keep the Int,
 * Float and String types. DisallowedRunningAppSetting holds JSON array text that valueStringList
 * parses. isControlSuspended combines SuspensionOfControlSetting with SuspendEndTimeSetting.
 */
package com.briteto.p4bu.appsetting

import com.briteto.p4bu.ii.lib.utils.LogUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppSettingTest {

    @Before
    fun setUp() = LogUtils.init(RuntimeEnvironment.getApplication())

    @Test
    fun settingsKeepTheirTypeAndDefault() {
        // VpnAvailableSetting reads true before anything is stored, which is its default.
        assertTrue(AppSetting.VpnAvailableSetting.getValue())
        AppSetting.BindChildAgeSetting.instance.value = 9
        AppSetting.MemoryAlarmTipSizeSetting.instance.value = 2.5f
        AppSetting.LimitTimeZoneSetting.value = "Asia/Shanghai"
        assertEquals(9, AppSetting.BindChildAgeSetting.value)
        assertEquals(2.5f, AppSetting.MemoryAlarmTipSizeSetting.value)
        assertEquals("Asia/Shanghai", AppSetting.LimitTimeZoneSetting.instance.value)

        // With nothing stored, valueStringList gives an empty list rather than failing.
        assertEquals(emptyList<String>(), AppSetting.DisallowedRunningAppSetting.valueStringList())
        AppSetting.DisallowedRunningAppSetting.value = "[\"a.b\",\"c.d\"]"
        assertEquals(listOf("a.b", "c.d"), AppSetting.DisallowedRunningAppSetting.valueStringList())
    }

    @Test
    fun controlIsSuspendedOnlyUntilTheEndTime() {
        // The flag alone does not suspend control. With it set, control counts as suspended only
        // while the end time is in the future; one millisecond in the past ends the suspension.
        AppSetting.SuspensionOfControlSetting.value = true
        AppSetting.SuspendEndTimeSetting.value = System.currentTimeMillis() + 60_000
        assertTrue(AppSetting.isControlSuspended())
        AppSetting.SuspendEndTimeSetting.value = System.currentTimeMillis() - 1
        assertFalse(AppSetting.isControlSuspended())
    }
}
