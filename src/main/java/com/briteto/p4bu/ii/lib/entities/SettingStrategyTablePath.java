package com.briteto.p4bu.ii.lib.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * The setting tables stored under one strategy path, one per mode.
 */
public class SettingStrategyTablePath {
    public List<SettingStrategyTable> Tables = new ArrayList<>();

    public List<SettingStrategyTable> getTables() { return Tables; }
}
