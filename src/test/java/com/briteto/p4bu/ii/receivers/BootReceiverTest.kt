/*
 * Sends boot and package-replaced broadcasts to BootReceiver and checks three results: the
 * reboot-tip settings, entries in the device-use log file, and which service gets started. On boot
 * the receiver clears both reboot tips, logs a power-on entry and starts DataService. A package
 * replacement leaves the tips as they are but still starts the service. When the exit_mdm
 * preference is true, the receiver only clears the tips. setUp empties the log file and the
 * shadow's started-service queue, so each test sees only what its own broadcast did.
 */
package com.briteto.p4bu.ii.receivers

import android.app.Application
import android.content.Intent
import com.briteto.p4bu.appsetting.AppSetting
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import com.briteto.p4bu.ii.services.DataService
import com.briteto.p4bu.log.uselog.DeviceUseLogger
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        LogUtils.init(app)
        File(app.filesDir, DeviceUseLogger.FILE_NAME).delete()
        // Drains services queued by earlier startup, so nextStartedService below returns the one
        // this broadcast started.
        while (shadowOf(app).nextStartedService != null) Unit
    }

    /**
     * Reads the log as text, or returns "" when nothing has created the file.
     */
    private fun log(): String = File(app.filesDir, DeviceUseLogger.FILE_NAME).let { if (it.exists()) it.readText() else "" }

    @Test
    fun bootClearsTheRebootTipsLogsThePowerOnAndStartsTheDataService() {
        AppSetting.setNeedRebootTipDialog(true)
        AppSetting.setMiUIFirstLoginTipReboot(true)

        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))

        // AppSetting stores these flags as strings, so the check reads back "false" rather than a
        // boolean.
        assertEquals("false", PrefsHelper.getInstance().getString("AppSetting.NeedRebootTipDialog"))
        assertEquals("false", PrefsHelper.getInstance().getString("AppSetting.MiUIFirstLoginTipReboot"))
        assertTrue(log().contains("PowerOn"))
        // Besides the PowerOn type, the entry also carries this fixed Chinese text.
        assertTrue(log().contains("孩子设备开机了"))
        assertEquals(DataService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun aReplacedPackageKeepsTheRebootTipsButStillStartsTheDataService() {
        AppSetting.setNeedRebootTipDialog(true)

        BootReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))

        // The tip survives a package replacement because only a real boot clears it.
        assertEquals("true", PrefsHelper.getInstance().getString("AppSetting.NeedRebootTipDialog"))
        assertEquals(DataService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun afterControlIsReleasedTheBootOnlyClearsTheTips() {
        // With this flag set, the boot only resets the tip: nothing is logged and no service is
        // started.
        PrefsHelper.getInstance().putBoolean("exit_mdm", true)
        AppSetting.setNeedRebootTipDialog(true)

        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))

        assertEquals("false", PrefsHelper.getInstance().getString("AppSetting.NeedRebootTipDialog"))
        assertFalse(log().contains("PowerOn"))
        // The queue was drained in setUp, so null means this broadcast started nothing.
        assertNull(shadowOf(app).nextStartedService)
    }
}
