package com.briteto.p4bu.ii.lib.entities;

/**
 * An application the user applied for, by its application pool id.
 */
public class ApplyApplicationTable {
    public String ApplicationId;
}
