package com.briteto.p4bu.ii.lib.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * The strategy tables stored under one strategy path, one per mode.
 */
public class StrategyTablePath {
    public List<StrategyTable> Tables = new ArrayList<>();

    public List<StrategyTable> getTables() { return Tables; }
}
