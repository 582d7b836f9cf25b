/*
 * Checks that FakeActivity finishes when a RecentCleanEvent is posted on the default EventBus. It
 * also checks that destroying the activity unregisters it from the bus.
 */
package com.briteto.p4bu.ii.activities

import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.permissionguidance.model.RecentCleanEvent
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FakeActivityTest {

    @Test
    fun closesWhenTheRecentAppsAreCleaned() {
        LogUtils.init(RuntimeEnvironment.getApplication())
        val controller = Robolectric.buildActivity(FakeActivity::class.java).setup()
        assertFalse(controller.get().isFinishing)

        // The assert right after relies on the event being delivered before post returns.
        EventBus.getDefault().post(RecentCleanEvent())

        assertTrue(controller.get().isFinishing)
        controller.destroy()
        // Once destroyed, the activity is no longer registered, so the bus keeps no reference to
        // it.
        assertFalse(EventBus.getDefault().isRegistered(controller.get()))
    }
}
