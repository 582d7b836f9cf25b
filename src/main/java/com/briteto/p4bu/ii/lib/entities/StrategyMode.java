package com.briteto.p4bu.ii.lib.entities;

/**
 * One mode of the index, such as "CONTROL" or "FREE".
 */
public class StrategyMode {
    public String Code;
}
