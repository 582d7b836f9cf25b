/*
 * Drives DeviceOwnerUtils against Robolectric's shadow DevicePolicyManager to check the owner and
 * admin queries and app hiding. The first test moves step by step from no admin, to an admin from
 * another package, to this app as device owner, and checks each query after each step. The second
 * test needs device-owner status and an installed package before setApplicationHidden can change
 * anything.
 */
package com.briteto.p4bu.ii.lib.utils

import android.content.ComponentName
import android.content.pm.PackageInfo
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceOwnerUtilsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The receiver component inside this app's package, used as the device owner.
     */
    private val admin = ComponentName(app, "com.briteto.p4bu.ii.receivers.AdminReceiver")

    @Before
    fun setUp() {
        LogUtils.init(app)
    }

    @Test
    fun ownerAndAdminChecks() {
        // With nothing registered on the shadow, every owner and admin check comes back false.
        assertFalse(DeviceOwnerUtils.isDeviceOrProfileOwnerOrAdminActive())
        // Activating an admin from a different package turns on only the manager check;
        // isAdminActive stays false, so the two queries test different components.
        shadowOf(DeviceOwnerUtils.devicePolicyManager).setActiveAdmin(ComponentName("com.briteto.manager", "m.Admin"))
        assertTrue(DeviceOwnerUtils.isManagerAdminActive())
        assertFalse(DeviceOwnerUtils.isAdminActive())

        shadowOf(DeviceOwnerUtils.devicePolicyManager).setDeviceOwner(admin)
        assertTrue(DeviceOwnerUtils.isDeviceOwner())
        // isDeviceOrProfileOwner is true here from the device-owner half alone, since
        // isProfileOwner is still false.
        assertTrue(DeviceOwnerUtils.isDeviceOrProfileOwner())
        assertFalse(DeviceOwnerUtils.isProfileOwner())
    }

    @Test
    fun hidesAndShowsAppsAsDeviceOwner() {
        shadowOf(DeviceOwnerUtils.devicePolicyManager).setDeviceOwner(admin)
        // Hiding needs the package to exist in the shadow package manager, so it is installed
        // first.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.game" })
        DeviceOwnerUtils.setApplicationHidden("com.example.game", true)
        assertTrue(DeviceOwnerUtils.isApplicationHidden("com.example.game"))
        DeviceOwnerUtils.setApplicationHidden("com.example.game", false)
        assertFalse(DeviceOwnerUtils.isApplicationHidden("com.example.game"))
    }
}
