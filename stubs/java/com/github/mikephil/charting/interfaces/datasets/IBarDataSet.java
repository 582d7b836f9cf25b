// Stands in for MPAndroidChart's IBarDataSet (MPAndroidChart is served on JitPack only): what BarChart reads from a set of bars.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

public interface IBarDataSet {
    String getLabel();

    int getEntryCount();

    BarEntry getEntryForIndex(int index);

    int getColor();

    int getValueTextColor();

    ValueFormatter getValueFormatter();
}
