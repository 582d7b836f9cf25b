/*
 * Checks that GsonUtils and GsonUtil agree: what one writes the other reads, bad or empty text
 * gives null for a single object, and missing or malformed text gives an empty list.
 */
package com.briteto.p4bu.common.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GsonUtilsTest {

    /**
     * Every constructor parameter has a default, so Kotlin also generates a no-arg constructor,
     * which Gson can use to build Item.
     */
    class Item(var name: String = "", var count: Int = 0)

    @Test
    fun beanRoundTripsAndBadTextGivesNull() {
        val copy = GsonUtils.json2Bean(GsonUtil.toJson(Item("a", 2)), Item::class.java)
        assertEquals(listOf("a", 2), listOf(copy.name, copy.count))
        /**
         * Text that is not JSON, and an empty string, both yield null rather than an exception.
         */
        assertNull(GsonUtil.fromJson("not json", Item::class.java))
        assertNull(GsonUtil.jsonToBean("", Item::class.java))
    }

    @Test
    fun listsParseAndMissingTextGivesAMutableEmptyList() {
        val items = GsonUtil.fromJsonList(GsonUtils.jsonCreate(listOf(Item("a"), Item("b"))), Item::class.java)
        assertEquals(listOf("a", "b"), items.map { it.name })

        // Empty text gives a list that accepts add, so callers can append to it without copying.
        val empty = GsonUtils.json2BeanArrayPlus("", String::class.java)
        empty.add("x")
        assertEquals(listOf("x"), empty)
        // Null text and malformed text both give size 0.
        assertEquals(0, GsonUtil.jsonToList(null, String::class.java).size)
        assertEquals(0, GsonUtil.jsonToList("{bad", String::class.java).size)
    }
}
