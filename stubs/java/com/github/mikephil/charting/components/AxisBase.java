// Stands in for MPAndroidChart's AxisBase (MPAndroidChart is served on JitPack only); C/D/E/F/G keep the shrunk names the app calls.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    private float axisMinimum = Float.NaN;
    private float axisMaximum = Float.NaN;
    private boolean drawGridLines = true;
    private float granularity = 1f;
    private boolean granularityEnabled;
    private int labelCount = 6;
    private boolean forceLabels;

    /** setAxisMaximum. */
    public void C(float max) {
        this.axisMaximum = max;
    }

    /** setAxisMinimum. */
    public void D(float min) {
        this.axisMinimum = min;
    }

    /** setDrawGridLines. */
    public void E(boolean enabled) {
        this.drawGridLines = enabled;
    }

    /** setGranularity. */
    public void F(float granularity) {
        // Unlike the library's setGranularity, this does not also switch granularity on, so
        // getGranularity keeps returning 0 until G(true) is called.
        this.granularity = granularity;
    }

    /** setGranularityEnabled. */
    public void G(boolean enabled) {
        this.granularityEnabled = enabled;
    }

    public void setLabelCount(int count, boolean force) {
        this.labelCount = count;
        this.forceLabels = force;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public float getGranularity() {
        return granularityEnabled ? granularity : 0f;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public boolean isForceLabelsEnabled() {
        return forceLabels;
    }
}
