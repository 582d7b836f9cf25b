/*
 * Checks that onTimePointReached shows or hides each app according to whether now falls inside its
 * enabled time window. The decision is read from P4buApplication.device.core.needDisablePackages,
 * and iMdmManager is replaced by a recorder whose calls are not inspected. Each app starts in the
 * opposite state from the one expected, so the assertions only pass if the manager changed it.
 */
package com.briteto.p4bu.app.managers

import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.ii.lib.entities.TimeDuration
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.recordingMdmManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TimeLockManagerTest {

    private fun duration(pkg: String, start: String, end: String) = TimeDuration().apply {
        PackageName = pkg
        IsEnable = true
        Start = start
        End = end
    }

    @Test
    fun appShowsInsideItsWindowAndHidesOutside() {
        val app = RuntimeEnvironment.getApplication()
        LogUtils.init(app)
        P4buApplication.iMdmManager = recordingMdmManager(mutableListOf())
        val core = P4buApplication.device.core
        // com.kid.read starts hidden and com.kid.game shown.
        core.setAppHidden("com.kid.read", true, true)
        core.setAppHidden("com.kid.game", false, true)

        val manager = TimeLockManager(app)
        // The whole day holds "now"; an empty window never does.
        manager.durations = mutableListOf(duration("com.kid.read", "0:00", "24:00"), duration("com.kid.game", "8:00", "8:00"))
        manager.onTimePointReached()

        // needDisablePackages holds the apps to hide: the in-window app is absent and the
        // out-of-window app is present.
        assertFalse("com.kid.read" in core.needDisablePackages)
        assertTrue("com.kid.game" in core.needDisablePackages)
    }
}
