/*
 * Tests strategy pushes over the hub channel against a LocalServer. logInAndConnect logs in
 * through the login broadcast and uploads a strategy whose only switch is an enabled setReset,
 * placed at the path the index names. It then opens the channel with MdmMngr.initCloudChannel and
 * waits until the hub sees the device. A push naming that path should make the app fetch and apply
 * the strategy, and the recording MDM manager shows this as a factoryReset call. The second test
 * reopens the hub while a poll is still outstanding.
 */
package com.briteto.p4bu.command.mainhub

import android.content.Intent
import com.briteto.p4bu.app.managers.MdmMngr
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.deviceanduser.DeviceUserManager
import com.briteto.p4bu.deviceanduser.model.IndexTable
import com.briteto.p4bu.ii.lib.entities.StrategyTable
import com.briteto.p4bu.ii.lib.entities.StrategyTablePath
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import com.briteto.p4bu.recordingMdmManager
import com.briteto.p4bu.waitFor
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
    /**
     * Synchronized because the recorder is called from whichever thread handles the push, while
     * the test thread reads the list in waitFor.
     */
    private val calls = Collections.synchronizedList(mutableListOf<String>())
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer.start()
        server.pointApp()
        server.addUser("U7", "T7")
        // CONTROL is the mode whose stored strategy the first test reads back with
        // getStrategy("CONTROL").
        PrefsHelper.getInstance().putString("current_mode", "CONTROL")
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * Logs in by the login app's broadcast, stores a strategy that resets the device at the path
     * the session's index names, and opens the hub channel as the app's start does.
     */
    private fun logInAndConnect(): IndexTable {
        app.sendBroadcast(Intent("com.briteto.launcher.login").putExtra("data", "T7"))
        // "T7" matches the token registered with addUser; the wait ends once login has filled the
        // index table.
        waitFor { DeviceUserManager.getInstance().indexTable.UserToken == "T7" }
        val index = P4buApplication.db.getIndex()
        val reset = StrategyTable.SwitchItem().apply { Name = "setReset"; Code = "setReset"; IsEnabled = true }
        val path = StrategyTablePath().apply { Tables = mutableListOf(StrategyTable().apply { Switchs.add(reset) }) }
        // PathStrategys must hold exactly one path. The strategy is uploaded before the channel
        // opens, so it is already there when the push arrives.
        server.putObject(index.Bucket, index.PathStrategys.single(), Gson().toJson(path).toByteArray())
        MdmMngr().initCloudChannel(app)
        waitFor { server.hub().isConnected(index.DeviceId) }
        // The recorder is installed only after connecting, so calls holds only what the push
        // causes, not what login or connecting did.
        P4buApplication.iMdmManager = recordingMdmManager(calls)
        return index
    }

    @Test
    fun strategyPushAfterALoginPullsAndAppliesTheStrategyTheIndexNames() {
        val index = logInAndConnect()

        // The push names the same path the strategy was uploaded to; the app is expected to fetch
        // from it.
        server.hub().push(index.DeviceId, """{"Type":"Strategy","Id":"1","Path":"${index.PathStrategys.single()}"}""")

        waitFor { "factoryReset" in calls }
        // Besides the reset call, the applied strategy is stored under CONTROL with its switch
        // still enabled.
        assertTrue(P4buApplication.db.getStrategy("CONTROL")!!.Switchs.single().IsEnabled)
    }

    @Test
    fun aPushTakenWhileTheChannelReopensIsStillHandled() {
        val index = logInAndConnect()
        // The channel counts as connected while its first poll waits at the hub.
        assertTrue(MainHubConnManager.isHubConnected())

        // Reopened, as an update check does: the new channel polls while the old one's poll waits.
        val polls = { server.requests.count { it.startsWith("GET /hub/poll") } }
        // Counting polls before the reopen and waiting for the count to rise makes sure the new
        // channel is polling before the push is sent.
        val before = polls()
        MainHubConnManager.getInstance().reInitHub(0L)
        waitFor { polls() > before }
        server.hub().push(index.DeviceId, """{"Type":"Strategy","Id":"2","Path":"${index.PathStrategys.single()}"}""")

        waitFor { "factoryReset" in calls }
    }
}
