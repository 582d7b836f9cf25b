package com.briteto.p4bu.command.mainhub

import com.briteto.p4bu.app.managers.MdmMngr
import com.briteto.p4bu.app.managers.recordingMdmManager
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.core.lib.data.MemoryDb
import com.briteto.p4bu.deviceanduser.DeviceUserManager
import com.briteto.p4bu.deviceanduser.model.IndexTable
import com.briteto.p4bu.ii.lib.entities.DeviceStatusTable
import com.briteto.p4bu.ii.lib.entities.StrategyMode
import com.briteto.p4bu.ii.lib.entities.StrategyTable
import com.briteto.p4bu.ii.lib.entities.StrategyTablePath
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import com.google.gson.Gson
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class HubReceiveManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val calls = Collections.synchronizedList(mutableListOf<String>())
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        LogUtils.init(app)
        server = LocalServer.start()
        server.pointApp()
        P4buApplication.db = MemoryDb.getInstance()
        P4buApplication.db.updateDeviceStatus(DeviceStatusTable())
        DeviceUserManager.getInstance().indexTable = IndexTable().apply {
            DeviceId = "D7"; UserToken = "T7"
            Endpoint = server.url; Bucket = "kids"; AccessKeyId = "id"; AccessKeySecret = "secret"; SecurityToken = "sts"
            Modes = listOf("FREE", "CONTROL").map { code -> StrategyMode().apply { Code = code } }
            PathStrategys = mutableListOf("strategies/base.json")
        }
        PrefsHelper.getInstance().putString("current_mode", "CONTROL")
        MdmMngr().initCloudChannel(app)
        P4buApplication.iMdmManager = recordingMdmManager(calls)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(done())
    }

    @Test
    fun strategyPushFromTheHubPullsAndAppliesTheStrategy() {
        val reset = StrategyTable.SwitchItem().apply { Name = "setReset"; Code = "setReset"; IsEnabled = true }
        val path = StrategyTablePath().apply { Tables = mutableListOf(StrategyTable().apply { Switchs.add(reset) }) }
        server.putObject("kids", "strategies/base.json", Gson().toJson(path).toByteArray())
        waitFor { server.hub().isConnected("D7") }

        server.hub().push("D7", """{"Type":"Strategy","Id":"1","Path":"strategies/base.json"}""")

        waitFor { "factoryReset" in calls }
        assertTrue(P4buApplication.db.getStrategy("CONTROL")!!.Switchs.single().IsEnabled)
    }
}
