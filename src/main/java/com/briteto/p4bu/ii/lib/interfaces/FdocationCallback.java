package com.briteto.p4bu.ii.lib.interfaces;

/** Receives the result of a location request made through the device-policy manager. */
public interface FdocationCallback {
}
