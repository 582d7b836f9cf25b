// Stands in for MPAndroidChart's Legend (MPAndroidChart is served on JitPack only); only its form enum is named.
package com.github.mikephil.charting.components;

public class Legend {
    /** The shapes a legend entry can take. */
    public enum LegendForm {
        NONE, EMPTY, DEFAULT, SQUARE, CIRCLE, LINE
    }
}
