package com.briteto.p4bu.ii.lib.interfaces;

/** Receives the result of a screen capture made through the device-policy manager. */
public interface ScreenCaptureCallback {
}
