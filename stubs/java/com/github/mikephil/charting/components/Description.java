// Stands in for MPAndroidChart's Description (MPAndroidChart is served on JitPack only): the chart's caption.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    private String text = "Description Label";

    public String getText() {
        return text;
    }
}
