package com.briteto.p4bu.ii.lib.utils;

/** A listener of an {@link Event}: returning true ends that firing round. */
public interface IEventHandler<T, E extends Throwable> {
    boolean handleEvent(T v) throws E;
}
