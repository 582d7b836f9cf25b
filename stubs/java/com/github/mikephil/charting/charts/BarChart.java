// Stands in for MPAndroidChart's BarChart (MPAndroidChart is served on JitPack only): draws the bars of its BarData over a value axis.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends View {
    private final Description description = new Description();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    /**
     * Pinch zoom, touch, tap highlight and y scaling are only stored, since this stub handles no
     * touch at all, unlike the library's chart, which uses them for dragging, zooming and
     * highlighting.
     */
    private boolean pinchZoom;
    private boolean touchEnabled = true;
    private boolean highlightPerTap = true;
    private boolean scaleYEnabled = true;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        textPaint.setTextSize(10 * density);
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(density);
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    public Description getDescription() {
        return description;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        this.highlightPerTap = enabled;
    }

    public boolean isScaleYEnabled() {
        return scaleYEnabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        this.scaleYEnabled = enabled;
    }

    /** The lowest and highest x of all bars, and the value range the left axis shows. */
    private float[] ranges() {
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = 0f;
        for (IBarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                maxY = Math.max(maxY, e.getY());
            }
        }
        // The axis runs from 0, or from the set minimum, up to the top value with no space added,
        // whereas by default the library pads the range and takes its minimum from the data.
        float minY = Float.isNaN(axisLeft.getAxisMinimum()) ? 0f : axisLeft.getAxisMinimum();
        float topY = Float.isNaN(axisLeft.getAxisMaximum()) ? maxY : axisLeft.getAxisMaximum();
        if (topY <= minY) topY = minY + 1f;
        return new float[]{minX, maxX, minY, topY};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this draws nothing, where the library shows its no-data text instead.
        if (data == null || data.getDataSetCount() == 0) {
            return;
        }
        float[] r = ranges();
        if (r[0] > r[1]) {
            return;
        }
        float textHeight = textPaint.getTextSize();
        float left = getPaddingLeft() + (axisLeft.isEnabled() ? textPaint.measureText("000") + 4 : 0);
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop() + textHeight + 2;
        float bottom = getHeight() - getPaddingBottom() - textHeight - 4;
        if (right <= left || bottom <= top) {
            return;
        }
        float slots = r[1] - r[0] + 1f;
        float step = (right - left) / slots;
        float scaleY = (bottom - top) / (r[3] - r[2]);

        if (axisLeft.isEnabled()) {
            int count = Math.max(2, axisLeft.getLabelCount());
            textPaint.setColor(Color.GRAY);
            for (int i = 0; i < count; i++) {
                float value = r[2] + (r[3] - r[2]) * i / (count - 1);
                float y = bottom - (value - r[2]) * scaleY;
                if (axisLeft.isDrawGridLinesEnabled()) {
                    canvas.drawLine(left, y, right, y, linePaint);
                }
                canvas.drawText(String.valueOf((int) value), getPaddingLeft(), y + textHeight / 3, textPaint);
            }
        }
        // Only the left axis and x labels below the bars are drawn, so the right axis, x grid
        // lines, description, legend and x axis position have no effect here, while the library
        // draws the first four by default and places x labels by position.
        canvas.drawLine(left, bottom, right, bottom, linePaint);

        for (IBarDataSet set : data.getDataSets()) {
            barPaint.setColor(set.getColor());
            ValueFormatter formatter = set.getValueFormatter();
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float centre = left + (e.getX() - r[0] + 0.5f) * step;
                float half = step * data.getBarWidth() / 2f;
                float value = Math.max(r[2], Math.min(r[3], e.getY()));
                float barTop = bottom - (value - r[2]) * scaleY;
                canvas.drawRect(centre - half, barTop, centre + half, bottom, barPaint);
                String label = formatter == null ? String.valueOf(e.getY()) : formatter.getFormattedValue(e.getY());
                if (label != null && !label.isEmpty()) {
                    textPaint.setColor(set.getValueTextColor());
                    canvas.drawText(label, centre - textPaint.measureText(label) / 2f, barTop - 2, textPaint);
                }
            }
        }

        if (xAxis.isEnabled()) {
            // One label per granularity step, thinned out so that neighbouring labels do not overlap.
            float granularity = Math.max(1f, xAxis.getGranularity());
            float every = granularity * Math.max(1, (int) Math.ceil(textPaint.measureText("00") * 1.5f / (step * granularity)));
            textPaint.setColor(Color.GRAY);
            for (float x = r[0]; x <= r[1]; x += every) {
                String label = String.valueOf((int) x);
                float centre = left + (x - r[0] + 0.5f) * step;
                canvas.drawText(label, centre - textPaint.measureText(label) / 2f, bottom + textHeight + 2, textPaint);
            }
        }
    }
}
