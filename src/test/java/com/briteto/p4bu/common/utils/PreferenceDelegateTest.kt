/*
 * Checks that properties backed by PreferenceDelegate read their defaults when nothing is stored
 * and share storage with PrefsHelper and PrefsUtils. Each check reads through a new Settings
 * instance, so a value seen there must have come from the store and not from an instance field.
 */
package com.briteto.p4bu.common.utils

import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferenceDelegateTest {

    /**
     * One property of each type, String, Int and Boolean, each with its own key and default.
     */
    private class Settings {
        var url: String by PreferenceDelegate("pd_url", "none")
        var count: Int by PreferenceDelegate("pd_count", 3)
        var flag: Boolean by PreferenceDelegate("pd_flag", false)
    }

    @Before
    fun setUp() {
        LogUtils.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun valuesPersistInTheStorePrefsHelperUses() {
        assertEquals(listOf("none", 3, false), Settings().run { listOf(url, count, flag) })

        // Written through one instance and read through another, which shows the values persist.
        Settings().apply { url = "http://a"; count = 2 }
        assertEquals(listOf("http://a", 2), Settings().run { listOf(url, count) })
        assertEquals("http://a", PrefsHelper.getInstance().getString("pd_url"))

        // A value written with PrefsHelper under the same key is seen by the delegate and by
        // PrefsUtils using the application context.
        PrefsHelper.getInstance().putBoolean("pd_flag", true)
        assertTrue(Settings().flag)
        assertTrue(PrefsUtils.getBoolean(RuntimeEnvironment.getApplication(), "pd_flag", false))
    }
}
