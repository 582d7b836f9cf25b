package com.briteto.p4bu.ii.lib.utils

import org.greenrobot.eventbus.EventBus

/** (Un)registers subscribers on the default EventBus; a repeated call does nothing. */
object EventBusUtils {

    fun register(subscriber: Any) {
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber)
        }
    }

    fun unregister(subscriber: Any) {
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber)
        }
    }
}
