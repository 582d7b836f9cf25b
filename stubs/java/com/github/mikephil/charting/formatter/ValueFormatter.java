// Stands in for MPAndroidChart's ValueFormatter (MPAndroidChart is served on JitPack only): turns a bar's value into its label.
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
