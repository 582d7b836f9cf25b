/*
 * An immutable pair whose equality and hash come from both values.
 */
package com.briteto.p4bu.ii.lib.utils.tuples

data class Tuple2<A, B>(val a: A, val b: B)
