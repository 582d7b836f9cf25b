package com.briteto.p4bu.ii.lib.entities;

/**
 * The device's info as uploaded to the server; Id is the server's id for it.
 */
public class DeviceInfoTable {
    public String Id;
}
