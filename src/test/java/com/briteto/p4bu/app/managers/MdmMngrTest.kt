/*
 * Exercises MdmMngr's device-owner operations through Robolectric's shadows. Each test makes the
 * app device owner with ShadowDevicePolicyManager and calls MdmMngr. It then reads the effect back
 * from DevicePolicyManager, UserManager, the PackageInstaller shadow or the queue of started
 * activities. setUp builds a fresh MdmMngr and runs initShizuku with the test application, so
 * every test starts from the same instance state.
 */
package com.briteto.p4bu.app.managers

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.os.Looper
import android.os.UserManager
import com.briteto.p4bu.ii.lib.utils.LogUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MdmMngrTest {

    private val pkg = "com.example.game"
    private lateinit var app: Application
    private lateinit var dpm: DevicePolicyManager
    private lateinit var mdm: MdmMngr

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        LogUtils.init(app)
        // The same DevicePolicyManager is used to set the owner and to read back hidden state, so
        // both go through one shadow.
        dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        mdm = MdmMngr()
        mdm.initShizuku(app)
    }

    private fun becomeDeviceOwner(): ComponentName {
        // The returned component is the admin that DevicePolicyManager queries such as
        // isApplicationHidden must be given.
        val admin = ComponentName(app, "com.briteto.p4bu.ii.receivers.AdminReceiver")
        shadowOf(dpm).setDeviceOwner(admin)
        return admin
    }

    @Test
    fun installApkTakesThePackageFirstAndThePathSecond() {
        becomeDeviceOwner()
        // Only the session's package name is checked, so the file only has to exist and its bytes
        // are arbitrary.
        val apk = File(app.cacheDir, "game.apk").apply { writeBytes(ByteArray(32)) }

        // Arguments are package, local path and url. The assertion below shows that the first one
        // becomes the install session's package name, so swapping package and path would put the
        // path there.
        mdm.installApk(pkg, apk.absolutePath, "http://localhost/game.apk")

        // single() also requires that exactly one install session was created.
        assertEquals(pkg, app.packageManager.packageInstaller.allSessions.single().appPackageName)
    }

    @Test
    fun disablingAnAppAsDeviceOwnerHidesItAndEnablingShowsIt() {
        val admin = becomeDeviceOwner()
        // The package is installed and enabled first, so a false isApplicationEnable afterwards
        // can only come from the hide.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; enabled = true }
        })

        // Disabling is expected to hide the app through DevicePolicyManager. The list form below,
        // given a one-element list, reverses it by the same means.
        mdm.setApplicationEnable(pkg, false)
        assertTrue(dpm.isApplicationHidden(admin, pkg))
        assertFalse(mdm.isApplicationEnable(pkg))

        mdm.setApplicationsEnable(listOf(pkg), true)
        assertFalse(dpm.isApplicationHidden(admin, pkg))
        assertTrue(mdm.isApplicationEnable(pkg))
    }

    @Test
    fun usbTransferEnableLiftsTheRestrictionAndDisableSetsIt() {
        becomeDeviceOwner()
        val users = app.getSystemService(UserManager::class.java)!!

        // The flag has the opposite sense of the restriction: false adds
        // DISALLOW_USB_FILE_TRANSFER, and true clears it.
        mdm.setUsbTransferEnable(false)
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_USB_FILE_TRANSFER))

        mdm.setUsbTransferEnable(true)
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_USB_FILE_TRANSFER))
    }

    @Test
    fun anUninstallWaitingForTheUserOpensTheInstallersConfirmation() {
        becomeDeviceOwner()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })

        // uninstallApk is expected to leave a status receiver with the installer. The test then
        // delivers to it what the installer sends when the user has to confirm.
        mdm.uninstallApk(pkg)
        val confirm = Intent(Intent.ACTION_UNINSTALL_PACKAGE)
        // STATUS_PENDING_USER_ACTION together with EXTRA_INTENT is how PackageInstaller asks the
        // app to start the confirmation screen. MdmMngr is expected to start the wrapped intent.
        val result = Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm)
        shadowOf(app.packageManager.packageInstaller).getLastUninstalledStatusReceiver(pkg).sendIntent(app, 0, result, null, null)
        // The receiver's handling is posted to the main looper, so it has to be idled before the
        // queue of started activities is checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, shadowOf(app).nextStartedActivity?.action)
    }
}
