/*
 * Tests how SwitchManager.setSwitches acts on strategy switch items. P4buApplication.iMdmManager
 * is replaced by recordingMdmManager, so each device call lands as a name in calls. setUp installs
 * MemoryDb with an empty DeviceStatusTable before every test, since the stored status is shown to
 * take precedence over a switch.
 */
package com.briteto.p4bu.app.managers

import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.core.lib.data.MemoryDb
import com.briteto.p4bu.ii.lib.entities.DeviceStatusTable
import com.briteto.p4bu.ii.lib.entities.StrategyTable
import com.briteto.p4bu.ii.lib.utils.LogUtils
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.briteto.p4bu.recordingMdmManager

@RunWith(RobolectricTestRunner::class)
class SwitchManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val calls = mutableListOf<String>()

    @Before
    fun setUp() {
        LogUtils.init(app)
        P4buApplication.iMdmManager = recordingMdmManager(calls)
        P4buApplication.db = MemoryDb.getInstance()
        // An empty status is stored so that values left by another test cannot override the
        // switches here.
        P4buApplication.db.updateDeviceStatus(DeviceStatusTable())
    }

    /**
     * Name and Code are both set to the code string.
     */
    private fun switch(code: String, enabled: Boolean) = StrategyTable.SwitchItem().apply {
        Name = code
        Code = code
        IsEnabled = enabled
    }

    @Test
    fun resetOnlyWhenTheSwitchIsEnabled() {
        // A disabled setReset must not call factoryReset; the enabled one afterwards must.
        SwitchManager(app).setSwitches(listOf(switch("setReset", false)))
        assertFalse("factoryReset" in calls)

        SwitchManager(app).setSwitches(listOf(switch("setReset", true)))
        assertTrue("factoryReset" in calls)
    }

    @Test
    fun storedDeviceStatusOverridesThePolicy() {
        // The flag starts at true, so the false result can only come from the stored OpenBluetooth
        // of 0, which wins over the enabled AllowBluetooth switch.
        P4buApplication.IsOpenBluetooth = true
        P4buApplication.db.updateDeviceStatus(DeviceStatusTable().apply { OpenBluetooth = 0 })
        SwitchManager(app).setSwitches(listOf(switch("AllowBluetooth", true)))
        assertFalse(P4buApplication.IsOpenBluetooth)
    }
}
