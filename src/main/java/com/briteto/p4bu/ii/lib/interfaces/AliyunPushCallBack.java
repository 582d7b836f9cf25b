package com.briteto.p4bu.ii.lib.interfaces;

/** Receives the cloud push channel's events; the device-policy manager only holds it. */
public interface AliyunPushCallBack {
}
