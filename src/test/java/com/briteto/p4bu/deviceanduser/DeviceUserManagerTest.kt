/*
 * Drives DeviceUserManager through one session. Assigning indexTable activates the manager, fills
 * mDevUserInfo and stores the table as JSON in preferences under device_user_index. logout then
 * reports its message to the listener and leaves an empty device user.
 */
package com.briteto.p4bu.deviceanduser

import com.briteto.p4bu.deviceanduser.model.IndexTable
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceUserManagerTest {

    @Test
    fun loginIndexGivesTheUserAndLogoutEndsTheSession() {
        LogUtils.init(RuntimeEnvironment.getApplication())
        val manager = DeviceUserManager.getInstance()
        // The assignment alone is what the following asserts rely on: activation, the copied user
        // fields and the stored JSON.
        manager.indexTable = IndexTable().apply { UserId = "u1"; UserToken = "t1"; UserName = "Kid"; IsGuardBind = true }

        assertTrue(manager.isActivated())
        assertEquals(listOf("u1", "t1", "Kid", true), manager.mDevUserInfo.run { listOf(UserId, UserToken, userName, isGuardBind) })
        assertTrue(PrefsHelper.getInstance().getString("device_user_index").contains("\"UserToken\":\"t1\""))

        var message = ""
        // The assert right after this call relies on onSuccess having run before logout returns.
        manager.logout(false, -1, "bye", 0L, object : DeviceUserManager.LoginListener {
            override fun onSuccess(message1: String) { message = message1 }
            override fun onFailure(code: Int, message1: String) {}
        })
        assertEquals("bye", message)
        assertFalse(manager.isActivated())
        // After logout getDeviceUser still returns an object, with an empty UserId, not null.
        assertEquals("", manager.getDeviceUser().UserId)
    }
}
