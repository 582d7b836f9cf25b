/*
 * Checks that Event calls its listeners in the order they were added, stops at the first one that
 * returns true, and no longer calls a listener after it is removed. EventVoid is checked the same
 * way through fire() with no value.
 */
package com.briteto.p4bu.ii.lib.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class EventTest {

    @Test
    fun firesInOrderUntilHandledAndSkipsRemoved() {
        val calls = mutableListOf<String>()
        val event = Event<String, Throwable>()
        // Kept in a variable because removeListener needs the same instance that was added.
        val first = IEventHandler<String, Throwable> { calls.add("first $it"); false }
        event.addListener(first)
        event.addListener { calls.add("second $it"); true }
        event.addListener { calls.add("third $it"); false }

        // "second" returns true, so "third" never runs, on this fire or the next.
        event.fire("a")
        event.removeListener(first)
        event.fire("b")

        // Trace: fire("a") calls first and then second, which stops it; after first is removed,
        // fire("b") reaches only second.
        assertEquals(listOf("first a", "second a", "second b"), calls)
    }

    @Test
    fun eventVoidFiresWithNoValue() {
        var count = 0
        val event = EventVoid()
        val handler = IEventHandler<Void, RuntimeException> { count++; false }
        event.addListener(handler)
        event.fire()
        event.removeListener(handler)
        event.fire()
        assertEquals(1, count)
    }
}
