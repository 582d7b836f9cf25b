package com.briteto.p4bu.ii.lib.entities;

/**
 * The device user's info as stored on the server. No field is read in the app yet.
 */
public class DeviceUserInfoTable {
}
