/*
 * Drives the approval of a newly added package end to end against a LocalServer that each test
 * starts and stops. setUp registers user u1 on the server, copies the same user, device and
 * storage settings into DeviceUserManager's index table with the server's url as Endpoint, and
 * installs a fake package in the shadow package manager. Each test calls
 * ApkManager.notifyPackageAdded, then polls with waitUntil, which idles the main looper between
 * checks so work posted there can run. The first test checks what reached the server and the local
 * store; the second gives an unknown token and checks that nothing follows the pre-apply.
 */
package com.briteto.p4bu.app.managers

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.core.lib.data.MemoryDb
import com.briteto.p4bu.deviceanduser.DeviceUserManager
import com.briteto.p4bu.deviceanduser.model.IndexTable
import com.briteto.p4bu.ii.lib.utils.LogUtils
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A newly installed app goes to the server for approval: notify-add, batch-pre-apply, batch-apply. */
@RunWith(RobolectricTestRunner::class)
@Config(application = P4buApplication::class)
class ApprovalRequestTest {
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        LogUtils.init(app)
        // The db is replaced before any manager call, so the getCurrentUserAppTables assertion
        // reads the same store the flow writes to.
        P4buApplication.db = MemoryDb.getInstance()
        server = LocalServer.start()
        server.pointApp()
        server.addUser("u1", "tok1")
        // UserToken must equal the token given to addUser for the server to accept requests; the
        // second test overwrites it with "expired". Bucket "kids" is where the icon upload is
        // later looked up.
        DeviceUserManager.getInstance().indexTable = IndexTable().apply {
            UserId = "u1"; UserToken = "tok1"; DeviceId = "D9"
            Endpoint = server.url; Bucket = "kids"; AccessKeyId = "id"; AccessKeySecret = "secret"; SecurityToken = "sts"
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = PKG
            versionName = "1.2"
            // 42 comes back in the apply request as VersionCode, compared as 42.0 because the
            // parsed request body holds numbers as Double, and it names the icon object
            // "icons/com.example.game_42.png".
            longVersionCode = 42L
            // nonLocalizedLabel is the label that the notification Content must end with.
            applicationInfo = ApplicationInfo().apply { packageName = PKG; nonLocalizedLabel = "小游戏" }
        })
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun installedAppIsSentForApprovalAndRecorded() {
        // The server is given application id "A100" for the package, and the apply request is
        // expected to carry it back as ApplicationId.
        server.putApplication(PKG, "A100")

        ApkManager.instance.notifyPackageAdded(PKG)
        // A non-empty applyRequests is not enough on its own; the later assertions need the flow
        // to have finished, which the test takes to be the package leaving pendingApplyPackages.
        waitUntil { server.applyRequests.isNotEmpty() && !ApkManager.instance.pendingApplyPackages.contains(PKG) }

        val notification = server.notifications.single()
        assertEquals("u1", notification["UserId"])
        assertEquals("孩子端安装了应用:小游戏", notification["Content"])
        val request = server.applyRequests.single()
        assertEquals(listOf(PKG, "A100", "D9", 42.0, "u1"), listOf("PackageName", "ApplicationId", "DeviceId", "VersionCode", "UserId").map { request[it] })
        assertTrue(P4buApplication.db.getCurrentUserAppTables().any { it.PackageName == PKG })
        // The icon upload gets its own wait, since it is not covered by the wait above.
        waitUntil { server.getObject("kids", "icons/${PKG}_42.png") != null }
    }

    @Test
    fun aRefusedPreApplySendsNoApplyAndKeepsThePackagePending() {
        // A token the server does not know, so the batch-pre-apply call is refused.
        DeviceUserManager.getInstance().indexTable.UserToken = "expired"

        ApkManager.instance.notifyPackageAdded(PKG)
        waitUntil { server.requests.contains("POST /api/applications/batch-pre-apply") }
        // Nothing marks the end of a refused pre-apply, so the test sleeps and then idles the main
        // looper so that a batch-apply, if one were sent, would be seen before the absence check.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(server.requests.contains("POST /api/applications/batch-apply"))
        assertTrue(server.applyRequests.isEmpty())
        // The refused package is expected to remain in pendingApplyPackages.
        assertTrue(ApkManager.instance.pendingApplyPackages.contains(PKG))
    }

    /**
     * Polls for up to 15 seconds. Each round first fails with "timed out" once the deadline has
     * passed, then runs the tasks queued on the main looper (Robolectric runs them only when
     * idled), then sleeps 20 ms so background threads can make progress.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    companion object {
        private const val PKG = "com.example.game"
    }
}
