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
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class SwitchManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val calls = mutableListOf<String>()

    @Before
    fun setUp() {
        LogUtils.init(app)
        P4buApplication.iMdmManager = recordingMdmManager(calls)
        P4buApplication.db = MemoryDb.getInstance()
        P4buApplication.db.updateDeviceStatus(DeviceStatusTable())
    }

    private fun switch(code: String, enabled: Boolean) = StrategyTable.SwitchItem().apply {
        Name = code
        Code = code
        IsEnabled = enabled
    }

    @Test
    fun resetOnlyWhenTheSwitchIsEnabled() {
        SwitchManager(app).setSwitches(listOf(switch("setReset", false)))
        assertFalse("factoryReset" in calls)

        SwitchManager(app).setSwitches(listOf(switch("setReset", true)))
        assertTrue("factoryReset" in calls)
    }

    @Test
    fun storedDeviceStatusOverridesThePolicy() {
        P4buApplication.IsOpenBluetooth = true
        P4buApplication.db.updateDeviceStatus(DeviceStatusTable().apply { OpenBluetooth = 0 })
        SwitchManager(app).setSwitches(listOf(switch("AllowBluetooth", true)))
        assertFalse(P4buApplication.IsOpenBluetooth)
    }
}

/** An MdmManager that records the names of the methods called and answers false, 0 or null. */
fun recordingMdmManager(calls: MutableList<String>): MdmManager =
    Proxy.newProxyInstance(MdmManager::class.java.classLoader, arrayOf(MdmManager::class.java)) { proxy, method, args ->
        when (method.name) {
            "equals" -> return@newProxyInstance proxy === args?.get(0)
            "hashCode" -> return@newProxyInstance System.identityHashCode(proxy)
            "toString" -> return@newProxyInstance "recordingMdmManager"
        }
        calls.add(method.name)
        when (method.returnType) {
            java.lang.Boolean.TYPE -> false
            Integer.TYPE -> 0
            java.lang.Long.TYPE -> 0L
            else -> null
        }
    } as MdmManager
