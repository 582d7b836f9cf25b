package com.briteto.p4bu.ii.lib.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A list of listeners that {@link #fire} calls in the order they were added. */
public class Event<T, E extends Throwable> {
    private final List<IEventHandler<T, E>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(IEventHandler<T, E> handler) {
        listeners.add(handler);
    }

    public void removeListener(IEventHandler<T, E> handler) {
        listeners.remove(handler);
    }

    /** Stops at the first listener that returns true. */
    public void fire(T v) throws E {
        for (IEventHandler<T, E> handler : listeners) {
            if (handler.handleEvent(v)) {
                return;
            }
        }
    }
}
