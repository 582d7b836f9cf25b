/*
 * Checks ChannelConfig's reads. getChannel gives the index table's Channel. getChannelOrGeneral
 * prefers a stored "realchannel" and gives "GENERAL" when that value is empty. The two mode checks
 * follow the stored "current_mode".
 */
package com.briteto.p4bu.core

import com.briteto.p4bu.deviceanduser.DeviceUserManager
import com.briteto.p4bu.deviceanduser.model.IndexTable
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChannelConfigTest {

    @Before
    fun setUp() {
        LogUtils.init(RuntimeEnvironment.getApplication())
        // Every test starts with index table Channel "MTG".
        DeviceUserManager.getInstance().indexTable = IndexTable().apply { Channel = "MTG" }
    }

    @Test
    fun storedRealChannelOverridesTheUsersChannel() {
        assertEquals("MTG", ChannelConfig.getChannel())
        PrefsHelper.getInstance().putString("realchannel", "ZXJY")
        assertEquals("ZXJY", ChannelConfig.getChannelOrGeneral())
        PrefsHelper.getInstance().putString("realchannel", "")
        // An empty realchannel gives GENERAL even though the index table still holds MTG, so this
        // fallback does not use the user's channel.
        assertEquals("GENERAL", ChannelConfig.getChannelOrGeneral())
    }

    @Test
    fun modeFollowsTheStoredCurrentMode() {
        // Both checks read the same key and flip together: CONTROL makes isControlMode true and
        // isFreeMode false, and FREE the reverse.
        PrefsHelper.getInstance().putString("current_mode", "CONTROL")
        assertTrue(ChannelConfig.isControlMode())
        assertFalse(ChannelConfig.isFreeMode())
        PrefsHelper.getInstance().putString("current_mode", "FREE")
        assertTrue(ChannelConfig.isFreeMode())
        assertFalse(ChannelConfig.isControlMode())
    }
}
