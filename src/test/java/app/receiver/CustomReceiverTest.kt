/*
 * Drives the receiver through real broadcasts on Robolectric and checks what follows. Each device
 * call goes through a recording MdmManager into calls, started activities are read from the shadow
 * application, and signature refusals are read from ShadowLog. Every test delivers its intent
 * through send, which runs the main looper so that the receiver has acted before the assertions.
 */
package app.receiver

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import app.systemban.AppBanManager
import com.briteto.p4bu.appmanager.warn.AppManagerWarnActivity
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.ii.activities.RealStoreActivity
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.recordingMdmManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** The command hub the application registers at start, driven by broadcasts sent to the app. */
@RunWith(RobolectricTestRunner::class)
class CustomReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val calls = mutableListOf<String>()

    @Before
    fun setUp() {
        LogUtils.init(app)
        // Records each device call with its arguments, e.g. "setNavigationBarVisible(false)".
        P4buApplication.iMdmManager = recordingMdmManager { name, args -> calls.add(name + "(" + args.joinToString(",") + ")") }
        // Empties the queue of started activities, so a later nextStartedActivity returns only
        // what this test's broadcast started.
        while (shadowOf(app).nextStartedActivity != null) Unit
    }

    private fun send(intent: Intent) {
        app.sendBroadcast(intent)
        // Runs the main looper 100 ms ahead, so the broadcast is delivered and anything the
        // receiver posts within that time runs before the test asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    @Test
    fun navHideHidesTheBarAndKeepsTheNamedApp() {
        // Installs the named package in the shadow package manager, so the receiver finds it if it
        // looks the package up.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.kid.read" })

        send(Intent("com.briteto.p4bu.nav-hide").putExtra("packagename", "com.kid.read"))

        assertTrue(calls.toString(), "setNavigationBarVisible(false)" in calls)
        assertTrue(AppBanManager.navigationBarHidden)
        assertEquals("com.kid.read", AppBanManager.keepPackage)
        val warn = shadowOf(app).nextStartedActivity
        assertEquals(AppManagerWarnActivity::class.java.name, warn.component!!.className)
        assertEquals("com.kid.read", warn.getStringExtra(AppManagerWarnActivity.EXTRA_PACKAGE))
    }

    @Test
    fun storeActionOpensTheStore() {
        send(Intent("com.briteto.p4bu.store"))

        assertEquals(RealStoreActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun unsignedUninstallIsRefusedAndLogged() {
        send(Intent("com.briteto.p4bu.uninstall")
            .putExtra("packageName", "com.kid.game")
            .putExtra("caller", "com.kid.helper")
            .putExtra("timeStamp", System.currentTimeMillis())
            .putExtra("sign", "c2lnbg=="))

        // A refused uninstall must reach neither the uninstall call nor the uninstall-block device
        // call. The expected log line says, in Chinese, that uninstalling the app failed signature
        // verification.
        assertTrue(calls.toString(), calls.none { it.startsWith("uninstallApk") || it.startsWith("setApplicationUninstallBlocked") })
        assertTrue(ShadowLog.getLogsForTag("P4buSignatureVerifier").any { it.msg.startsWith("卸载应用：验签失败") })
    }

    @Test
    fun unsignedFactoryResetIsRefused() {
        send(Intent("com.briteto.launcher.factoryReset")
            .putExtra("channel", "c")
            .putExtra("userid", "u")
            .putExtra("caller", "com.kid.helper")
            .putExtra("timeStamp", System.currentTimeMillis())
            .putExtra("sign", "c2lnbg=="))

        // The factory reset is refused the same way: there is no factoryReset device call, and the
        // verifier logs that the signature check for the reset failed.
        assertTrue(calls.toString(), calls.none { it.startsWith("factoryReset") })
        assertTrue(ShadowLog.getLogsForTag("P4buSignatureVerifier").any { it.msg.startsWith("恢复出厂：验签失败") })
    }
}
