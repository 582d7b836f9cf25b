/*
 * Pairs a mode with its settings; Setting starts as an empty list, and getSetting hands out that
 * same list, not a copy.
 */
package com.briteto.p4bu.ii.lib.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of one mode.
 */
public class SettingStrategyTable {
    public String Mode;
    public List<SettingItem> Setting = new ArrayList<>();

    public String getMode() { return Mode; }
    public void setMode(String mode) { Mode = mode; }
    public List<SettingItem> getSetting() { return Setting; }
}
