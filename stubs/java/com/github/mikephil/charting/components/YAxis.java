// Stands in for MPAndroidChart's YAxis (MPAndroidChart is served on JitPack only): the value axis.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    /** The side of the chart an axis stands on. */
    public enum AxisDependency {
        LEFT, RIGHT
    }
}
