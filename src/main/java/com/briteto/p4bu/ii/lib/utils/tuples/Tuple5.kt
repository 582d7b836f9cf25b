/*
 * An immutable five-value record; equality and hash cover all five values.
 */
package com.briteto.p4bu.ii.lib.utils.tuples

data class Tuple5<A, B, C, D, E>(val a: A, val b: B, val c: C, val d: D, val e: E)
