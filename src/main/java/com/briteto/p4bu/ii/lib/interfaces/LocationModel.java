package com.briteto.p4bu.ii.lib.interfaces;

/** The parameters of a location request made through the device-policy manager. */
public class LocationModel {
}
