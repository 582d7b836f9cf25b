package com.briteto.p4bu.ii.lib.entities;

import java.util.Objects;

/**
 * One setting of a setting strategy, known by its Code; Value is its text value.
 */
public class SettingItem {
    public String Code;
    public boolean IsEnabled;
    public String Value;

    public String getCode() { return Code; }
    public String getValue() { return Value; }
    public void setValue(String value) { Value = value; }

    /** True when both settings have the same Code. */
    public boolean IsMatch(SettingItem other) {
        return Objects.equals(Code, other.Code);
    }
}
