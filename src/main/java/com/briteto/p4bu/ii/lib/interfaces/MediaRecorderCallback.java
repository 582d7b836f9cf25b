package com.briteto.p4bu.ii.lib.interfaces;

/** Receives the result of an audio or camera recording made through the device-policy manager. */
public interface MediaRecorderCallback {
}
