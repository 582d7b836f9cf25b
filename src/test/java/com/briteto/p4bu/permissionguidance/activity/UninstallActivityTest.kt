/*
 * Opens UninstallActivity in different setups and checks which steps it shows, the status text and
 * step numbers, and which buttons are enabled. The setups are no admins, this app as active admin,
 * a manager admin plus this app, and a bound account. Each test starts logged out, with an
 * in-memory database and a LocalServer the app is pointed at, so only the admins and server data a
 * test adds affect the screen. Only one uninstall step is open at a time: each later step is
 * disabled until the step before it is done.
 */
package com.briteto.p4bu.permissionguidance.activity

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import resources.R

/** The uninstall guidance: its step states and the parent relationship request. */
@RunWith(RobolectricTestRunner::class)
@Config(application = P4buApplication::class)
class UninstallActivityTest {
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        LogUtils.init(RuntimeEnvironment.getApplication())
        // The in-memory database replaces the app's own, so no earlier binding is stored.
        P4buApplication.db = MemoryDb.getInstance()
        server = LocalServer.start()
        server.pointApp()
        // Logging out before each test means the device starts unbound unless a test binds it.
        DeviceUserManager.getInstance().logout(false, -1, "test", 0L, null)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun setActiveAdmin(packageName: String) {
        val context = RuntimeEnvironment.getApplication()
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // The receiver class name is built from the package name, so the same helper sets either
        // app's admin.
        shadowOf(dpm).setActiveAdmin(ComponentName(packageName, "$packageName.AdminReceiver"))
    }

    private fun open(): UninstallActivity = Robolectric.buildActivity(UninstallActivity::class.java).setup().get()

    private fun text(activity: UninstallActivity, id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    private fun enabled(activity: UninstallActivity, id: Int) = activity.findViewById<View>(id)!!.isEnabled

    @Test
    fun unboundWithoutAdminsOnlyUninstallIsOpen() {
        val activity = open()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.card_plugin)!!.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_parent_bind_info)!!.visibility)
        assertEquals("已解绑", text(activity, R.id.tv_unbind_status))
        assertEquals("2", text(activity, R.id.tv_device_step))
        assertEquals("3", text(activity, R.id.tv_uninstall_step))
        assertEquals("已解除", text(activity, R.id.tv_device_status))
        assertFalse(enabled(activity, R.id.btn_refresh_unbind))
        assertFalse(enabled(activity, R.id.btn_release_device))
        assertTrue(enabled(activity, R.id.btn_uninstall_app))
        assertFalse(UninstallActivity.isUninstallBlocked())
    }

    @Test
    fun ownDeviceAdminMustBeReleasedBeforeUninstall() {
        // This app as active admin makes the device step "未解除", turns on its release button and
        // blocks uninstall.
        setActiveAdmin(RuntimeEnvironment.getApplication().packageName)
        val activity = open()
        assertEquals("未解除", text(activity, R.id.tv_device_status))
        assertTrue(enabled(activity, R.id.btn_release_device))
        assertFalse(enabled(activity, R.id.btn_uninstall_app))
        assertTrue(UninstallActivity.isUninstallBlocked())
    }

    @Test
    fun activeManagerAdminShowsThePluginStepFirst() {
        // An active manager admin adds the plugin card, which pushes the device and uninstall
        // steps to 3 and 4 and opens only the plugin release button.
        setActiveAdmin("com.briteto.manager")
        setActiveAdmin(RuntimeEnvironment.getApplication().packageName)
        val activity = open()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.card_plugin)!!.visibility)
        assertEquals("3", text(activity, R.id.tv_device_step))
        assertEquals("4", text(activity, R.id.tv_uninstall_step))
        assertEquals("未解除", text(activity, R.id.tv_plugin_status))
        assertTrue(enabled(activity, R.id.btn_release_plugin))
        assertFalse(enabled(activity, R.id.btn_release_device))
        assertFalse(enabled(activity, R.id.btn_uninstall_app))
    }

    @Test
    fun boundDeviceShowsItsMasterParentFromTheServer() {
        server.addUser("u1", "tok1")
        server.addRelationship("u1", "p1", "爸爸", "13800000001", false)
        // Two parents for u1; only the second is created with the final argument true.
        server.addRelationship("u1", "p2", "妈妈", "13800000002", true)
        // A user id, token and guard-bind flag make the screen treat the device as bound, so
        // unbinding comes first.
        DeviceUserManager.getInstance().setIndexTable(IndexTable().apply {
            UserId = "u1"
            UserToken = "tok1"
            IsGuardBind = true
        })
        val activity = open()
        assertEquals("未解绑", text(activity, R.id.tv_unbind_status))
        assertTrue(enabled(activity, R.id.btn_refresh_unbind))
        assertFalse(enabled(activity, R.id.btn_release_device))
        assertFalse(enabled(activity, R.id.btn_uninstall_app))
        // The label shows placeholder text until the relationship request returns; poll every 20
        // ms for up to ten seconds, idling the main looper each time so the result is applied to
        // the view.
        val deadline = System.currentTimeMillis() + 10_000
        while (text(activity, R.id.tv_parent_bind_info) == "本设备已绑定家长" && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Only the parent created with true is named in the label.
        assertEquals("本设备已绑定家长：妈妈", text(activity, R.id.tv_parent_bind_info))
        assertTrue(server.requests.contains("GET /api/device-users/relationships"))
    }
}
