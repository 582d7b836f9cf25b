/*
 * Runs UpdateMngr against a LocalServer that serves releases, objects and a licence status. setUp
 * points the app at a fresh server, gives it an in-memory db and a device id, and marks device
 * setup complete. It also swaps in an MDM manager that records each installApk call. The checks
 * run off the test thread, so each test polls with waitFor until an install or toast appears. It
 * then checks the bytes of the installed file against what the server served. Each test starts its
 * own server and stops it in tearDown.
 */
package com.briteto.p4bu.deviceanduser

import android.content.Intent
import android.content.pm.PackageInfo
import android.provider.Settings
import app.resources.StringIds
import app.ui.util.ResourceUtils
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.core.lib.data.MemoryDb
import com.briteto.p4bu.deviceanduser.model.IndexTable
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import com.briteto.p4bu.recordingMdmManager
import com.briteto.p4bu.waitFor
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.io.File
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class UpdateMngrTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: LocalServer

    /** installApk calls as "packageName path". */
    private val installs = Collections.synchronizedList(mutableListOf<String>())

    @Before
    fun setUp() {
        LogUtils.init(app)
        // MemoryDb replaces the application's db for these tests.
        P4buApplication.db = MemoryDb.getInstance()
        DeviceUserManager.getInstance().indexTable = IndexTable().apply { DeviceId = "D1" }
        Settings.Secure.putInt(app.contentResolver, "user_setup_complete", 1)
        // Only installApk is recorded, with args[0] taken as the package and args[1] as the file
        // path.
        P4buApplication.iMdmManager = recordingMdmManager { name, args -> if (name == "installApk") installs.add("${args[0]} ${args[1]}") }
        server = LocalServer.start()
        // pointApp comes after start, so the app's requests go to this test's server.
        server.pointApp()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun installedBytes(packageName: String): ByteArray {
        // The trailing space in the prefix keeps "com.kid.login" from also matching an entry for,
        // say, "com.kid.loginx".
        val line = installs.first { it.startsWith("$packageName ") }
        // Reads the downloaded file at the recorded path, so the file has to still exist when the
        // test gets here.
        return File(line.substringAfter(' ')).readBytes()
    }

    @Test
    fun userCheckDownloadsTheLoginApkAndHandsItToTheInstaller() {
        val apk = "login apk".toByteArray()
        server.putRelease("Login", "com.kid.login", 5, apk)

        UpdateMngr.getInstance().checkUpdateByUser()
        // The check is posted one second later.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))

        waitFor { installs.any { it.startsWith("com.kid.login ") } }
        assertArrayEquals(apk, installedBytes("com.kid.login"))
        // The package of the Login release is also stored as the login desktop package.
        assertEquals("com.kid.login", PrefsHelper.getInstance().getString("login_desktop_package"))
    }

    @Test
    fun aNewerReleaseOfThisAppIsInstalledOverTheManifestVersion() {
        val apk = "next release".toByteArray()
        server.putRelease("Control", app.packageName, 426090312, apk)

        // With a delay of 0 no clock advance is needed, unlike checkUpdateByUser.
        UpdateMngr.getInstance().checkUpdateDelayed(0L)

        waitFor { installs.any { it.startsWith("${app.packageName} ") } }
        assertArrayEquals(apk, installedBytes(app.packageName))
    }

    @Test
    fun apkWhoseMd5DiffersIsNotInstalled() {
        server.putRelease("Login", "com.kid.login", 5, "login apk".toByteArray())
        // The Login bytes served no longer match what was put, so its checksum fails.
        server.tamperRelease("Login", "changed on the way".toByteArray())
        server.putRelease("Desktop", "com.kid.desktop", 3, "desktop apk".toByteArray())

        UpdateMngr.getInstance().checkUpdateDelayed(0L)

        // The desktop comes after the login app in the same check.
        waitFor { installs.any { it.startsWith("com.kid.desktop ") } }
        assertTrue(installs.none { it.startsWith("com.kid.login ") })
        // Login was downloaded but never installed, so the refusal came after the download, at the
        // checksum step.
        assertTrue(server.requests.any { it.startsWith("GET /apks/com.kid.login-5.apk") })
    }

    @Test
    fun expiredLicenceLeadsToTheTemporaryLicence() {
        // Starting from false means a true value at the end was written by the check.
        PrefsHelper.getInstance().putBoolean("tmp_license", false)
        // This is the licence status the server will report during the check.
        server.setLicenseStatus(520)

        UpdateMngr.getInstance().checkUpdateDelayed(0L)

        // The licence notice ends in the status.
        waitFor { ShadowToast.getTextOfLatestToast()?.endsWith("520") == true }
        assertTrue(PrefsHelper.getInstance().getBoolean("tmp_license", false))
    }

    @Test
    fun autoInstallJsonDownloadsAndInstalls() {
        val apk = "reader".toByteArray()
        server.putObject("apks", "reader.apk", apk)

        // A message without install info is dropped.
        UpdateMngr.getInstance().startAutoInstall("")
        UpdateMngr.getInstance().startAutoInstall(
            """{"packageName":"com.kid.read","downloadUrl":"${server.url}/apks/reader.apk","code":3,"codeName":"1.3"}"""
        )

        // Once one install shows up, a size of exactly 1 shows the empty message added none.
        waitFor { installs.isNotEmpty() }
        assertArrayEquals(apk, installedBytes("com.kid.read"))
        assertEquals(1, installs.size)
    }

    @Test
    fun storeUpdateOpensTheStorePageOfTheInstalledStore() {
        // Installing this package makes it the store that the update should target.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.xiaomi.market" })
        // The store-specific URL field is empty, and the test expects the generic market details
        // URL instead.
        val info = """{"PackageName":"com.kid.read","VersionCode":7,"XiaomiUrl":"","XiaomiVersion":7}"""

        // run() is called directly, so the started intent is ready as soon as it returns.
        UpdateMngr.AppstoreUpdateWithInfo(info, UpdateMngr.getInstance()).run()

        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=com.kid.read", intent.dataString)
        assertEquals("com.xiaomi.market", intent.`package`)
    }

    @Test
    fun managerPluginUpdateInstallsOnlyAVersionNewerThanTheInstalledOne() {
        // The installed version is 5: info(5) is not newer and must only show the already-latest
        // toast, while info(6) is newer and must install.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.briteto.manager"; longVersionCode = 5 })
        val apk = "manager".toByteArray()
        server.putObject("apks", "manager.apk", apk)
        val info = { code: Int -> """{"packageName":"com.briteto.manager","downloadUrl":"${server.url}/apks/manager.apk","code":$code,"codeName":"1.$code"}""" }

        UpdateMngr.getInstance().updateWithInfo(info(5))
        // The toast is polled because updateWithInfo finishes its work asynchronously.
        waitFor { ShadowToast.showedToast(ResourceUtils.getAppString(StringIds.alreadyLatestVersion)) }
        assertTrue(installs.isEmpty())

        UpdateMngr.getInstance().updateWithInfo(info(6))
        waitFor { installs.isNotEmpty() }
        assertArrayEquals(apk, installedBytes("com.briteto.manager"))
    }
}
