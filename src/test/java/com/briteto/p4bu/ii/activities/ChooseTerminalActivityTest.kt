/*
 * Drives ChooseTerminalActivity's two buttons. Child records the choice in a static flag, finishes
 * and starts LoginActivity. Parent first shows a dialog; once it is confirmed, it opens the parent
 * app if one is installed and the parent download page if not. startedActivities drains the
 * application's queue of started intents, so each call returns only what was started since the
 * previous call.
 */
package com.briteto.p4bu.ii.activities

import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.Button
import app.resources.ViewIds
import com.briteto.p4bu.core.ApiUrls
import com.briteto.p4bu.core.ChannelConfig
import com.briteto.p4bu.deviceanduser.activitys.LoginActivity
import com.briteto.p4bu.ii.lib.utils.LogUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ChooseTerminalActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        LogUtils.init(app)
        // Both statics persist across tests, so each test starts from the same values.
        ChannelConfig.isOverseasEdition = false
        ChooseTerminalActivity.chooseTerminalChild = false
    }

    @Test
    fun choosingChildRecordsTheChoiceAndGoesOnToLogin() {
        val activity = Robolectric.buildActivity(ChooseTerminalActivity::class.java).setup().get()
        // Discards intents started during setup, so later checks see only what the click started.
        startedActivities()

        activity.requireViewById<Button>(ViewIds.btn_child).performClick()

        assertTrue(ChooseTerminalActivity.chooseTerminalChild)
        assertTrue(activity.isFinishing)
        assertEquals(LoginActivity::class.java.name, startedActivities().single().component?.className)
    }

    @Test
    fun choosingParentWithoutTheParentAppOpensItsDownloadPage() {
        val activity = Robolectric.buildActivity(ChooseTerminalActivity::class.java).setup().get()
        startedActivities()

        activity.requireViewById<Button>(ViewIds.btn_parent).performClick()
        // The click alone starts nothing; the dialog has to be confirmed first.
        assertTrue(startedActivities().isEmpty())
        confirm()

        val page = startedActivities().single()
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(ApiUrls.INSTANCE.parentPageUrl, page.dataString)
        assertFalse(ChooseTerminalActivity.chooseTerminalChild)
        // With no parent app, the choice is not recorded and the screen stays open.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun choosingParentWithTheParentAppInstalledOpensThatApp() {
        // The last entry of parentPackages is installed, with an applicationInfo naming the same
        // package.
        val parent = ApiUrls.INSTANCE.parentPackages.last()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = parent
            applicationInfo = ApplicationInfo().apply { packageName = parent }
        })
        val activity = Robolectric.buildActivity(ChooseTerminalActivity::class.java).setup().get()
        startedActivities()

        activity.requireViewById<Button>(ViewIds.btn_parent).performClick()
        confirm()

        val open = startedActivities().single()
        assertEquals(parent, open.`package`)
        assertEquals(ApiUrls.INSTANCE.fdParentBaseUrl, open.dataString)
    }

    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs work that the positive button posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * nextStartedActivity removes each intent as it is read, and generateSequence stops at the
     * first null.
     */
    private fun startedActivities(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()
}
