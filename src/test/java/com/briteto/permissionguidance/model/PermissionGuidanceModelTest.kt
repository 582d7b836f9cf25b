/*
 * Robolectric tests of PermissionGuidanceModel. When a permission is already held, the model
 * returns true and opens nothing. Otherwise it returns false, records the permission on the shared
 * PermissionGuidanceManager and starts the matching system settings page. Each test reads the
 * started pages through startedActivities(), which empties Robolectric's queue of started intents
 * as it reads them.
 */
package com.briteto.permissionguidance.model

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import app.permguide.PermissionGuidanceManager
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.permissionguidance.bean.PermissionBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionGuidanceModelTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        LogUtils.init(app)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Drains any intents started while the activity was set up, so each test sees only the
        // pages that its own calls open.
        startedActivities()
    }

    @Test
    fun aPermissionAlreadyGrantedIsNotAskedFor() {
        // Marks this package as exempt from battery optimization in Robolectric's PowerManager, so
        // the permission counts as held.
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .setIgnoringBatteryOptimizations(app.packageName, true)

        assertTrue(PermissionGuidanceModel.checkRequestPermission(PermissionBean.ignore_battery_optimization, app, activity))

        assertTrue(startedActivities().isEmpty())
    }

    @Test
    fun aPermissionNotGrantedIsRecordedAndItsPageOpened() {
        assertFalse(PermissionGuidanceModel.checkRequestPermission(PermissionBean.ignore_battery_optimization, app, activity))

        assertEquals(PermissionBean.ignore_battery_optimization, PermissionGuidanceManager.instance.pending)
        val page = startedActivities().single()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, page.action)
        // The request page is aimed at this app by its package URI, for example "package:"
        // followed by the package name.
        assertEquals("package:${app.packageName}", page.dataString)
    }

    @Test
    fun resettingTheScreenshotClearsBothFlagsAndAsksAgain() {
        PermissionGuidanceUtil.instance.setOneKeyScreenshotEnable(app, true)
        PermissionGuidanceUtil.instance.setOneKeyScreenshotServiceOpen(true)
        // With both screenshot flags set, the permission counts as held, so the automatic check
        // returns true and records no current permission.
        assertTrue(PermissionGuidanceModel.checkAutoRequestPermission(PermissionBean.one_key_sceenshot, app, activity))
        assertNull(PermissionGuidanceManager.instance.currentPerm)

        // Resetting returns false, sets the screenshot permission as current again and opens the
        // app details settings page.
        assertFalse(PermissionGuidanceModel.reSetPermission(PermissionBean.one_key_sceenshot, app, activity))

        assertEquals(PermissionBean.one_key_sceenshot, PermissionGuidanceManager.instance.currentPerm)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, startedActivities().single().action)
    }

    /**
     * generateSequence stops at the first null from nextStartedActivity, and each read removes
     * that intent, so a later call sees only newer starts.
     */
    private fun startedActivities(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()
}
