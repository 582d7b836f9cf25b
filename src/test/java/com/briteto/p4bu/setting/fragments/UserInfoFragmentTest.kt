/*
 * setUp swaps in MemoryDb, starts a LocalServer, points the app at it, registers user u1 with
 * token tok1, and logs out any session a previous test left. login() waits for DeviceUserManager's
 * listener and returns the code and message. showPage() attaches UserInfoFragment and idles the
 * looper before the tests check the button text, dialogs, toasts and whether the activity
 * finishes. setOnline() is called only where logout is expected to go through, so leaving it out
 * exercises the offline branch.
 */
package com.briteto.p4bu.setting.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import app.resources.ViewIds
import com.briteto.p4bu.appsetting.AppSetting
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.core.lib.data.MemoryDb
import com.briteto.p4bu.deviceanduser.DeviceUserManager
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import localserver.LocalServer
import org.junit.After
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The account page: login through DeviceUserManager against the local server, logout with its confirmation. */
@RunWith(RobolectricTestRunner::class)
@Config(application = P4buApplication::class)
class UserInfoFragmentTest {
    /**
     * A new server is started for each test and stopped in tearDown.
     */
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        LogUtils.init(RuntimeEnvironment.getApplication())
        P4buApplication.db = MemoryDb.getInstance()
        server = LocalServer.start()
        server.pointApp()
        server.addUser("u1", "tok1")
        // Each test starts logged out, whatever state an earlier test left behind.
        DeviceUserManager.getInstance().logout(false, -1, "test", 0L, null)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * Gives (200, message) on success or the listener's failure code and message. The latch waits
     * up to 10 seconds for the listener, and on a timeout the assertion fails the test. Idling
     * afterwards runs work the login posted to the main looper.
     */
    private fun login(token: String): Pair<Int, String> {
        val latch = CountDownLatch(1)
        // Written inside the listener and read only after await returns; the latch makes the write
        // visible here.
        var result = 0 to ""
        DeviceUserManager.getInstance().login(false, token, "com.briteto.launcher", token, "com.briteto.launcher.login",
            object : DeviceUserManager.LoginListener {
                override fun onSuccess(message: String) { result = 200 to message; latch.countDown() }
                override fun onFailure(code: Int, message: String) { result = code to message; latch.countDown() }
            })
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    /**
     * Gives the active network the internet capability; the logout tests that skip this see the
     * "network not connected" prompt instead.
     */
    private fun setOnline() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }

    private fun showPage(): Pair<FragmentActivity, UserInfoFragment> {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = UserInfoFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Runs work posted while the fragment was created, such as setting the button text, before
        // the caller looks at the page.
        shadowOf(Looper.getMainLooper()).idle()
        return activity to fragment
    }

    @Test
    fun loginThenLogoutAfterConfirmation() {
        assertEquals(200, login("tok1").first)
        assertTrue(DeviceUserManager.getInstance().isActivated())
        assertEquals("u1", DeviceUserManager.getInstance().getDeviceUser().UserId)
        // The server records the user id of each successful login.
        assertEquals(listOf("u1"), server.logins)

        setOnline()
        val (activity, fragment) = showPage()
        val button = fragment.requireView().requireViewById<Button>(ViewIds.button_login)
        assertEquals("退出登录", button.text.toString())

        button.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The positive button confirms the logout, and the idle lets it finish before the session
        // state is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(DeviceUserManager.getInstance().isActivated())
        // After logout the stored token is the empty string.
        assertEquals("", PrefsHelper.getInstance().getString("dat_token"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun offlineLogoutOffersTheWifiSettingsAndKeepsTheSession() {
        login("tok1")
        val (activity, fragment) = showPage()
        fragment.requireView().requireViewById<Button>(ViewIds.button_login).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("网络未连接", shadowOf(dialog).title.toString())
        // Here the positive button leads to Wi-Fi settings, while the session stays active and the
        // page stays open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertTrue(DeviceUserManager.getInstance().isActivated())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun unknownTokenIsRefusedAndTheButtonOffersLogin() {
        // The server refuses a token it does not know with 401, and no session is created.
        assertEquals(401, login("nobody").first)
        assertFalse(DeviceUserManager.getInstance().isActivated())

        val (_, fragment) = showPage()
        assertEquals("登录", fragment.requireView().requireViewById<Button>(ViewIds.button_login).text.toString())
    }

    @Test
    fun doNotLogoutKeepsTheSessionWithoutADialog() {
        login("tok1")
        // This is a global setting, so the finally block turns it off again even if an assertion
        // fails.
        AppSetting.DoNotLogoutSetting.value = true
        try {
            val (activity, fragment) = showPage()
            // Clears the dialogs from earlier, so assertNull sees only what this click produces.
            ShadowAlertDialog.reset()
            fragment.requireView().requireViewById<Button>(ViewIds.button_login).performClick()
            shadowOf(Looper.getMainLooper()).idle()

            assertNull(ShadowAlertDialog.getLatestAlertDialog())
            assertEquals("当前设置不允许退出登录", ShadowToast.getTextOfLatestToast())
            assertTrue(DeviceUserManager.getInstance().isActivated())
            assertFalse(activity.isFinishing)
        } finally {
            AppSetting.DoNotLogoutSetting.value = false
        }
    }
}
