package com.briteto.p4bu.ii.lib.interfaces;

/** Receives device events from the device-policy manager, which only holds it. */
public interface IDeviceCallBack {
}
