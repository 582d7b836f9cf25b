/*
 * Sends device-admin broadcasts to AdminReceiver and checks two effects. The receiver refreshes
 * the cached P4buApplication.isDeviceOwner flag from the device policy manager, and posts
 * MessageEvents on the default EventBus. The test class subscribes itself to the bus for each
 * test, so every posted event id is collected for the assertions.
 */
package com.briteto.p4bu.ii.receivers

import android.app.Application
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.core.lib.data.MessageEvent
import com.briteto.p4bu.ii.lib.utils.LogUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdminReceiverTest {

    private lateinit var app: Application
    private val events = ArrayList<String>()

    /**
     * EventBus calls this for each MessageEvent posted while the test is registered.
     */
    @Subscribe
    fun onEvent(event: MessageEvent) {
        events.add(event.id)
    }

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        LogUtils.init(app)
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() {
        // Unregistering keeps the subscriber from outliving its test instance on the process-wide
        // default bus.
        EventBus.getDefault().unregister(this)
    }

    @Test
    fun anAdminBroadcastCachesTheDeviceOwnerAndTellsTheScreens() {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        shadowOf(dpm).setDeviceOwner(ComponentName(app, AdminReceiver::class.java))
        // The cache is set to the opposite value first, so the assertion proves the receiver
        // rewrote it.
        P4buApplication.isDeviceOwner = false

        AdminReceiver().onReceive(app, Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED))

        assertTrue(P4buApplication.isDeviceOwner)
        assertTrue(events.isNotEmpty())
        // Every event posted must carry the device-admin update id, not just one of them.
        assertTrue(events.all { it.contains("msg:update_DeviceAdmin") })
    }

    @Test
    fun withoutOwnershipTheCacheIsCleared() {
        // No device owner is set in this test, so the disabled broadcast must turn the cached true
        // back to false.
        P4buApplication.isDeviceOwner = true

        AdminReceiver().onReceive(app, Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED))

        assertFalse(P4buApplication.isDeviceOwner)
        assertTrue(events.isNotEmpty())
    }
}
