/*
 * Holds a one-argument callback type whose call may throw the checked type E.
 */
package com.briteto.p4bu.ii.lib.utils;

/** Callback types. */
public final class Act {

    public interface Action1E<T, E extends Throwable> {
        void call(T v) throws E;
    }
}
