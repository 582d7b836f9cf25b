/*
 * Checks isHomeLauncher: it is true while this app's own launcher activity answers the HOME
 * intent, and false once that activity is removed and another package's activity takes HOME.
 */
package com.briteto.p4bu.common.utils

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.briteto.p4bu.ii.lib.utils.LogUtils
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SystemUtilsTest {

    @Test
    fun homeLauncherIsTheAppThatResolvesHome() {
        val app: Application = RuntimeEnvironment.getApplication()
        LogUtils.init(app)
        val pm = shadowOf(app.packageManager)
        // The manifest's launcher answers HOME.
        assertTrue(SystemUtils.instance.isHomeLauncher(app))

        // Removes the manifest's launcher activity by class name; this name has to follow the
        // manifest.
        pm.removeActivity(ComponentName(app, "app.lawnchair.LawnchairLauncher"))
        // CATEGORY_DEFAULT is needed for an activity to be resolved by an implicit HOME intent.
        val home = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT) }
        val other = ComponentName("other.home", "other.home.Main")
        pm.addActivityIfNotPresent(other)
        pm.addIntentFilterForActivity(other, home)
        assertFalse(SystemUtils.instance.isHomeLauncher(app))
    }
}
