package com.briteto.p4bu.setting.bean

import com.chad.library.adapter.base.entity.SectionMultiEntity

/**
 * One row of the settings list: a divider for [SettingsBean.section], else an entry. The row's
 * payload [t] is kept untyped, as the list's readers cast it.
 */
class FdSettingItemModel(bean: SettingsBean) : SectionMultiEntity<Any>(bean) {

    override fun getItemType(): Int = if (t == SettingsBean.section) TYPE_SECTION else TYPE_ITEM

    companion object {
        const val TYPE_ITEM = 0
        const val TYPE_SECTION = 1
    }
}
