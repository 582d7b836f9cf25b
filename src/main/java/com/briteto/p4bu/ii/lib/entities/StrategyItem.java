package com.briteto.p4bu.ii.lib.entities;

import java.util.Objects;

/**
 * An item of a strategy that is known by its Code; a later strategy path overrides IsEnabled of
 * the item with the same Code.
 */
public class StrategyItem {
    public String Code;
    public boolean IsEnabled;

    /** True when both items have the same Code. */
    public boolean IsMatch(StrategyItem other) {
        return Objects.equals(Code, other.Code);
    }
}
