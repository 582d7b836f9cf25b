/*
 * Binds each AppUsage to an app usage row, setting its name, icon and duration. The icon comes
 * from the item's ready drawable when there is one. Otherwise ImageLoader loads item.icon with a
 * default image as fallback.
 */
package com.briteto.p4bu.setting.usagetime.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.briteto.p4bu.common.utils.ImageLoader
import com.briteto.p4bu.setting.usagetime.bean.UsageTime
import app.resources.IdIds
import app.resources.LayoutIds
import app.resources.ViewIds

// 使用时长列表适配器：展示“应用名 + 图标 + 使用时长”。
class UsegeTimeAdapter(
) : BaseQuickAdapter<UsageTime.DataBean.AppUsage, BaseViewHolder>(LayoutIds.item_app_usage) {
    override fun convert(viewHolder: BaseViewHolder, item: UsageTime.DataBean.AppUsage) {
        viewHolder.setText(
            ViewIds.text_app_name,
            item.name
        )
        // Both branches set the image view, so a recycled row never shows the previous item's
        // icon.
        if (item.drawable == null) {
            ImageLoader.load(
                viewHolder.getView<ImageView>(ViewIds.image_app_icon),
                item.icon,
                IdIds.ic_default_app
            )
        } else {
            viewHolder.setImageDrawable(
                ViewIds.image_app_icon,
                item.drawable
            )
        }

        viewHolder.setText(
            ViewIds.text_duration,
            item.duration
        )
    }
}
