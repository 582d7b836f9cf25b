package screentime

import android.graphics.drawable.Drawable
import com.briteto.p4bu.setting.usagetime.bean.UsageTime
import com.chad.library.adapter.base.entity.SectionMultiEntity

/**
 * One row of the screen-time list: a section header, or a typed row (1 app, 2 summary, 3 category)
 * that carries its model in [t].
 */
class ScreenTimeSectionItem : SectionMultiEntity<Any> {
    private var type: Int = 0

    constructor(headerTitle: String) : super(true, headerTitle)

    constructor(itemType: Int, t: Any) : super(t) {
        type = itemType
    }

    val headerTitle: String?
        get() = header

    override fun getItemType(): Int = type
}

/** The overview row: three lines of text above the chart of minutes used in each hour of today. */
data class ScreenTimeSummaryModel(
    val title: String,
    val subtitle: String,
    val description: String,
    val hourlyUsage: List<UsageTime.DataBean.AppUsageTime>,
)

/** One app with the time it was used today. */
data class ScreenTimeAppModel(
    val name: String,
    val duration: String,
    val icon: Drawable?,
)

/** One app category (an app rule) with the time its apps were used and the apps it holds. */
data class ScreenTimeCategoryModel(
    val title: String,
    val value: String,
    val description: String,
)
