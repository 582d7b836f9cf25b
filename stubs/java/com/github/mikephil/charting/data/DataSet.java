// Stands in for MPAndroidChart's DataSet (MPAndroidChart is served on JitPack only); only its rounding enum is named.
package com.github.mikephil.charting.data;

public class DataSet {
    /** How an x value that falls between entries picks one. */
    public enum Rounding {
        UP, DOWN, CLOSEST
    }
}
