// Stands in for MPAndroidChart's MPPointF (MPAndroidChart is served on JitPack only): a point offset.
package com.github.mikephil.charting.utils;

public class MPPointF {
    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
