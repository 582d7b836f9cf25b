/*
 * Tests ApkManager's handling of hidden, newly installed and protected apps on Robolectric. setUp
 * puts the app in CONTROL mode with an empty IndexTable, outside the open channel, and rebuilds
 * the disable cache. install adds a launchable package, idleInstallThread runs the work queued for
 * it, and startedActivities reads the uninstall requests.
 */
package com.briteto.p4bu.app.managers

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.HandlerThread
import app.lawnchair.LoginManager
import com.briteto.p4bu.core.ChannelConfig
import com.briteto.p4bu.deviceanduser.DeviceUserManager
import com.briteto.p4bu.deviceanduser.model.IndexTable
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import com.briteto.p4bu.strategy.manager.FixesMngr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApkManagerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each use reads ApkManager.instance anew.
     */
    private val apk get() = ApkManager.instance

    @Before
    fun setUp() {
        LogUtils.init(app)
        PrefsHelper.getInstance().putString("current_mode", "CONTROL")
        DeviceUserManager.getInstance().indexTable = IndexTable()
        ChannelConfig.isOpenChannel = false
        apk.resetDisablePackageCache()
    }

    @Test
    fun aHiddenAppReachesTheLauncherAndOutlivesAReload() {
        apk.setAppHidden("game.app", true, false)
        assertTrue(LoginManager.getDataSource()!!.hiddenPackageList().contains("game.app"))

        // Rebuilding the cache must keep the hidden app, which shows that the hidden state lives
        // beyond the cache.
        apk.resetDisablePackageCache()
        assertTrue(apk.needDisablePackages.contains("game.app"))

        apk.setAppHidden("game.app", false, false)
        apk.resetDisablePackageCache()
        assertFalse(apk.needDisablePackages.contains("game.app"))
    }

    @Test
    fun anUnknownAppAddedOnAFreshDeviceIsHiddenAndUninstalled() {
        // other.app is neither protected nor known to the empty IndexTable. The test expects it to
        // be disabled and an uninstall to be requested for package:other.app.
        install("other.app")
        apk.notifyPackageAdded("other.app")
        idleInstallThread()

        assertTrue(apk.needDisablePackages.contains("other.app"))
        val delete = startedActivities().single { it.action == Intent.ACTION_DELETE }
        assertEquals("package:other.app", delete.dataString)
    }

    @Test
    fun aProtectedAppIsNeitherUninstalledNorDisabled() {
        FixesMngr.getInstance().addPackage("kept.app")
        install("kept.app", system = true)
        install("rom.app", system = true)

        apk.notifyPackageAdded("kept.app")
        idleInstallThread()

        assertFalse(apk.needDisablePackages.contains("kept.app"))
        assertTrue(startedActivities().none { it.action == Intent.ACTION_DELETE })
        // Both apps are system apps, but only rom.app, which is not protected, may be listed for
        // system disabling.
        assertFalse(apk.getSystemDisablePackages().contains("kept.app"))
        assertTrue(apk.getSystemDisablePackages().contains("rom.app"))
    }

    private fun install(packageName: String, system: Boolean = false) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
            }
        })
        val main = ComponentName(packageName, "$packageName.Main")
        pm.addActivityIfNotPresent(main)
        // A MAIN/LAUNCHER filter makes the package show up in queries for launchable apps.
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Runs what ApkManager has queued on its "install" worker thread. */
    private fun idleInstallThread() {
        // The worker is found by name among all live threads, and first throws if no "install"
        // thread is running. Robolectric keeps its looper paused, so without this idle the queued
        // work would not run before the assertions.
        val worker = Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>().first { it.name == "install" && it.isAlive }
        shadowOf(worker.looper).idle()
    }

    /**
     * Drains the queue of started activities; the sequence stops at the first null.
     */
    private fun startedActivities(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()
}
