/*
 * Registers the test itself on the default EventBus with two MAIN-mode subscribers, posts one
 * event of each type and checks each reaches its matching subscriber in posting order.
 */
package com.briteto.p4bu.core

import com.briteto.p4bu.core.lib.data.MessageEvent
import com.briteto.p4bu.core.lib.data.RecentAppsEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventDeliveryTest {
    private val received = mutableListOf<String>()

    /**
     * EventBus picks the overload by parameter type. In MAIN mode a post made from the main
     * thread, as here, is delivered before post returns.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        received.add(event.id)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: RecentAppsEvent) {
        received.add("recent")
    }

    /** What one part posts reaches a subscriber of another part: both name the same classes. */
    @Test
    fun postedEventsReachTheSubscribers() {
        EventBus.getDefault().register(this)
        EventBus.getDefault().post(MessageEvent("msg:update_DeviceAdmin"))
        EventBus.getDefault().post(RecentAppsEvent())
        // Delivery has already happened synchronously, so unregistering before the assertion loses
        // nothing and keeps later posts out of received.
        EventBus.getDefault().unregister(this)
        assertEquals(listOf("msg:update_DeviceAdmin", "recent"), received)
    }
}
