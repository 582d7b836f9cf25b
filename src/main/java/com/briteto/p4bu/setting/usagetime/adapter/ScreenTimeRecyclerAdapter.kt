/*
 * Renders the sectioned screen-time list. Section headers go through convertHead, and every other
 * row goes through convert, keyed on itemType. Type 1 is an app row, 2 is a summary card with a
 * bar chart and 3 is a category row. Each row casts the item's payload t to the model for its
 * type, so the type and payload set on a ScreenTimeSectionItem must agree.
 */
package com.briteto.p4bu.setting.usagetime.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseSectionMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis.XAxisPosition
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import app.resources.IdIds
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import screentime.ScreenTimeAppModel
import screentime.ScreenTimeCategoryModel
import screentime.ScreenTimeSectionItem
import screentime.ScreenTimeSummaryModel
import app.ui.util.ResourceUtils

class ScreenTimeRecyclerAdapter(
    datas: List<ScreenTimeSectionItem> = emptyList()
) : BaseSectionMultiItemQuickAdapter<ScreenTimeSectionItem, BaseViewHolder>(LayoutIds.item_screen_time_header, datas) {

    /**
     * The itemType values here must match those carried by the section items. A type with no
     * registered layout has no row layout to inflate.
     */
    init {
        // itemType：1 应用，2 概览，3 分类
        addItemType(2, LayoutIds.item_screen_time_summary)
        addItemType(3, LayoutIds.item_screen_time_category)
        addItemType(1, LayoutIds.item_app_usage)
    }

    /**
     * 渲染业务行（应用/顶部概览/分类），由 itemType 分发到对应样式。
     */
    override fun convert(helper: BaseViewHolder, item: ScreenTimeSectionItem) {
        when (item.itemType) {
            1 -> {
                // An item of type 1 must carry a ScreenTimeAppModel, otherwise this cast throws
                // ClassCastException. The same rule applies to the casts in the other branches.
                val app = item.t as ScreenTimeAppModel
                helper.setText(ViewIds.text_app_name, app.name)
                helper.setText(ViewIds.text_duration, app.duration)
                val iconView = helper.getView<ImageView>(ViewIds.image_app_icon)
                // Both branches set an image, so a recycled row never keeps the previous app's
                // icon.
                if (app.icon != null) {
                    iconView.setImageDrawable(app.icon)
                } else {
                    iconView.setImageResource(IdIds.ic_default_app)
                }
            }

            2 -> {
                val summary = item.t as ScreenTimeSummaryModel
                val summaryText = helper.getView<TextView>(ViewIds.text_summary)
                val chartView = helper.getView<BarChart>(ViewIds.chart_usage)

                // The title, subtitle and description are joined by newlines into one text block.
                summaryText.text = "${summary.title}\n${summary.subtitle}\n${summary.description}"

                // Each hourlyUsage element becomes one bar at x = its index, with height and entry
                // data both set to its duration. For example, index 3 with duration 15 gives a bar
                // at x = 3 and height 15.
                val entries = ArrayList<BarEntry>(24)
                summary.hourlyUsage.forEachIndexed { index, data ->
                    entries.add(BarEntry(index.toFloat(), data.duration.toFloat(), data.duration))
                }

                val dataSets = ArrayList<IBarDataSet>()
                val barDataSet = BarDataSet(entries, ResourceUtils.getAppString(StringIds.usage_time)).apply {
                    Q(-12747009)
                    R(-10066330)
                    valueFormatter = AxisLabelFormatter()
                }
                dataSets.add(barDataSet)

                // The data is rebuilt on every bind, so a recycled chart always shows this
                // summary's hours.
                chartView.data = BarData(dataSets).apply {
                    s(0.6f)
                }
                chartView.description.isEnabled = false
                chartView.setPinchZoom(false)
                chartView.setTouchEnabled(true)
                chartView.setHighlightPerTapEnabled(true)
                chartView.isScaleYEnabled = false
                chartView.axisLeft.D(0f)
                chartView.axisLeft.C(60f)
                // Asks the left axis for three labels without forcing them to be exactly three.
                chartView.axisLeft.setLabelCount(3, false)
                chartView.axisRight.isEnabled = false
                chartView.xAxis.position = XAxisPosition.BOTTOM
                chartView.xAxis.F(1f)
                chartView.xAxis.G(true)
                chartView.xAxis.E(false)
                // Redraws the chart after the new data and settings are applied.
                chartView.invalidate()
            }

            3 -> {
                val category = item.t as ScreenTimeCategoryModel
                helper.setText(ViewIds.text_category_title, category.title)
                helper.setText(ViewIds.text_category_value, category.value)
                helper.setText(ViewIds.text_category_description, category.description)
            }
        }
    }

    /**
     * 渲染分组头，只显示分组标题。
     */
    override fun convertHead(helper: BaseViewHolder, item: ScreenTimeSectionItem) {
        // A null headerTitle becomes an empty string, which clears any title left on a recycled
        // header.
        helper.setText(ViewIds.text_section_title, item.headerTitle ?: "")
    }

    /**
     * Set as the bar data set's value formatter, so it shapes the labels drawn for the bars.
     */
    private class AxisLabelFormatter : ValueFormatter() {
        override fun getFormattedValue(value: Float): String {
            // Zero or negative values get no label, and positive ones are truncated to whole
            // numbers, so 12.7 becomes "12" and 0 becomes "".
            return if (value <= 0f) {
                ""
            } else {
                value.toInt().toString()
            }
        }
    }
}
