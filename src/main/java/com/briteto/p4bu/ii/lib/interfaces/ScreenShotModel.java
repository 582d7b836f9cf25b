package com.briteto.p4bu.ii.lib.interfaces;

/** The parameters of a screen capture made through the device-policy manager. */
public class ScreenShotModel {
}
