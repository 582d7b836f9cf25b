package com.briteto.p4bu.common.utils

import java.util.concurrent.ConcurrentLinkedQueue

/** Tips waiting for the user, shown in the order they were queued. */
object TipQueue {

    private val queue = ConcurrentLinkedQueue<String>()

    /** Queues [text] as it is and shows it. */
    @JvmStatic
    fun addItemOrigin(text: String) {
        queue.add(text)
        ToastUtils.show(text)
    }

    /** The oldest tip not yet taken, or null. */
    @JvmStatic
    fun poll(): String? = queue.poll()
}
