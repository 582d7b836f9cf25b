package com.briteto.p4bu.ii.lib.utils;

/** An {@link Event} that carries no value: its listeners get null. */
public class EventVoid extends Event<Void, RuntimeException> {

    public void fire() {
        fire(null);
    }
}
