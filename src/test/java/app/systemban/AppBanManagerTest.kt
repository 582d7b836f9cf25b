/*
 * Checks two parts of AppBanManager's state: how the set of allowed packages follows user-app
 * updates, and when another HOME app counts as being in front.
 */
package app.systemban

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.briteto.p4bu.ii.lib.entities.UserAppTable
import com.briteto.p4bu.ii.lib.utils.LogUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppBanManagerTest {

    @Test
    fun userAppsReplaceTheAllowedPackages() {
        AppBanManager.setMyAppList(listOf(UserAppTable("u", "CONTROL", "1", "a.app", 1, ""), UserAppTable("u", "CONTROL", "2", "b.app", 1, "")))
        // The update replaces the list rather than adding to it. An entry in mode FREE still
        // counts, so only c.app is left.
        AppBanManager.updateUserApps(listOf(UserAppTable("u", "FREE", "3", "c.app", 1, "")))
        assertEquals(setOf("c.app"), AppBanManager.allowPackages)
    }

    @Test
    fun anotherHomeAppInFrontIsDetected() {
        val app = RuntimeEnvironment.getApplication()
        LogUtils.init(app)
        val other = ComponentName("other.home", "other.home.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(other)
        // other.home is registered as a HOME activity. Only when it is the current activity's
        // package must the check report another home app.
        shadowOf(app.packageManager).addIntentFilterForActivity(other, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) })

        AppBanManager.currentActivity.packageName = "some.game"
        assertFalse(AppBanManager.isOtherHomeAppActive())
        AppBanManager.currentActivity.packageName = "other.home"
        assertTrue(AppBanManager.isOtherHomeAppActive())
    }
}
