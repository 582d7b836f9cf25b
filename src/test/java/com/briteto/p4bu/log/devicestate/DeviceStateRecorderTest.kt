/*
 * Tests DeviceStateRecorder against shadow power and keyguard managers. After start(), screen
 * broadcasts must move DeviceStateModel's screen-on and system-lock state to match what the
 * shadows report. Separately, record() must write a JSON snapshot to preferences that carries the
 * screen state and the crash flag. Each broadcast is followed by idling the main looper, because
 * receivers run there and the model would not yet be updated without it.
 */
package com.briteto.p4bu.log.devicestate

import android.app.KeyguardManager
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import com.google.gson.JsonParser
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceStateRecorderTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadows of the real system services, so the values set on them are what the recorder reads.
     */
    private val power = shadowOf(app.getSystemService(PowerManager::class.java))
    private val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))

    @Before
    fun setUp() = LogUtils.init(app)

    /**
     * Sets what the system reports, then sends the broadcast and idles the main looper so the
     * registered receivers have run before the caller's checks.
     */
    private fun screen(on: Boolean, locked: Boolean, action: String) {
        power.setIsInteractive(on)
        keyguard.setKeyguardLocked(locked)
        app.sendBroadcast(Intent(action))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startedModelFollowsScreenAndLock() {
        // start() must register the screen receivers before any broadcast, or the model never
        // changes.
        DeviceStateRecorder.getInstance().start()
        val model = DeviceStateModel.getModel()

        screen(on = false, locked = true, action = Intent.ACTION_SCREEN_OFF)
        assertFalse(model.isScreenOnNow())
        assertTrue(model.isSystemScreenLockNow())

        // Screen on while still locked: the model shows the screen on and the lock still held.
        screen(on = true, locked = true, action = Intent.ACTION_SCREEN_ON)
        assertTrue(model.isScreenOnNow())
        assertTrue(model.isSystemScreenLockNow())

        // ACTION_USER_PRESENT with the keyguard unlocked clears the lock state.
        screen(on = true, locked = false, action = Intent.ACTION_USER_PRESENT)
        assertFalse(model.isSystemScreenLockNow())
    }

    @Test
    fun snapshotHoldsStateAndCrashFlag() {
        power.setIsInteractive(false)
        DeviceStateRecorder.setCrashed(true)
        // record() reads the current state and the crash flag set just above, and stores them as a
        // JSON object under KEY_STATE.
        DeviceStateRecorder.record()

        val state = JsonParser.parseString(
            PrefsHelper.getInstance().getString(DeviceStateRecorder.KEY_STATE)
        ).asJsonObject
        assertFalse(state.get("screenOn").asBoolean)
        assertTrue(state.get("crashed").asBoolean)
    }
}
