/*
 * Tests StatusReporter's compress and decompress round trip, and the choice of desktop made by its
 * session. The session test registers two launcher packages and stores which is the control
 * desktop and which the home desktop. It then changes current_mode and the index table's UserToken
 * and checks isActive and which package applyMode starts. setUp resets the DeviceUserManager
 * singleton's index table so every test starts without a token.
 */
package com.briteto.p4bu.common.utils

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.briteto.p4bu.deviceanduser.DeviceUserManager
import com.briteto.p4bu.deviceanduser.model.IndexTable
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StatusReporterTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        LogUtils.init(app)
        DeviceUserManager.getInstance().indexTable = IndexTable()
    }

    @Test
    fun compressedTextReadsBack() {
        val reporter = StatusReporter.getInstance()
        // The Chinese characters check that multi-byte UTF-8 text survives the round trip.
        assertEquals("{\"a\":\"数据\"}", reporter.decompress(reporter.compress("{\"a\":\"数据\"}")))
        // An empty byte array decompresses to an empty string rather than failing.
        assertEquals("", reporter.decompress(byteArrayOf()))
    }

    @Test
    fun sessionStartsTheDesktopOfTheCurrentMode() {
        val pm = shadowOf(app.packageManager)
        for (pkg in listOf("desk.control", "desk.free")) {
            val activity = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(activity)
            // The MAIN/LAUNCHER filter gives each package a launcher activity for applyMode to
            // start.
            pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        PrefsHelper.getInstance().putString("control_desktop_package", "desk.control")
        PrefsHelper.getInstance().putString("home_desktop_package", "desk.free")
        // One session is reused across the changes below, so it must read the mode and token at
        // call time, not when it is created.
        val session = StatusReporter.instance.session()

        PrefsHelper.getInstance().putString("current_mode", "FREE")
        // Without a token the session is inactive, whatever the mode.
        assertFalse(session.isActive())
        DeviceUserManager.getInstance().indexTable = IndexTable().apply { UserToken = "t" }
        assertTrue(session.isActive())

        session.applyMode(true, app, "test")
        // FREE starts home_desktop_package; CONTROL, below, starts control_desktop_package.
        assertEquals("desk.free", shadowOf(app).nextStartedActivity.component?.packageName)
        PrefsHelper.getInstance().putString("current_mode", "CONTROL")
        session.applyMode(true, app, "test")
        assertEquals("desk.control", shadowOf(app).nextStartedActivity.component?.packageName)

        // When the control desktop is this app itself, applyMode starts nothing.
        PrefsHelper.getInstance().putString("control_desktop_package", app.packageName)
        session.applyMode(true, app, "test")
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
