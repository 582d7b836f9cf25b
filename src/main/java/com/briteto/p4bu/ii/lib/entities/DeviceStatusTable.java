package com.briteto.p4bu.ii.lib.entities;

/**
 * Switch states set for this device on the server: 0 off, any other value on, -1 (the default,
 * also for a missing key) not set, so the strategy's switch applies.
 */
public class DeviceStatusTable {
    public int OpenUsbTransfer = -1;
    public int OpenBluetooth = -1;
    public int OpenUsbDebug = -1;
    public int OpenEyeProtect = -1;
}
