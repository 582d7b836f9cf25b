/*
 * Binds settings rows of the two view types registered in init, entries and section dividers.
 * Dividers stay blank. An entry gets its title, its selected state and a summary that only the
 * account entry has.
 */
package com.briteto.p4bu.setting.adapter

import android.content.Context
import com.briteto.p4bu.common.utils.SystemUtils
import com.briteto.p4bu.deviceanduser.DeviceUserManager
import com.briteto.p4bu.setting.bean.FdSettingItemModel
import com.briteto.p4bu.setting.bean.SettingsBean
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import resources.R

/**
 * The settings rows: entries show their title and are marked while checked; the account row
 * shows who is logged in; sections are blank dividers.
 */
class SimpleSettingsListAdapter :
    BaseMultiItemQuickAdapter<FdSettingItemModel, BaseViewHolder>(mutableListOf()) {

    init {
        addItemType(FdSettingItemModel.TYPE_ITEM, R.layout.item_simple_settings)
        addItemType(FdSettingItemModel.TYPE_SECTION, R.layout.item_simple_settings_section)
    }

    override fun convert(helper: BaseViewHolder, item: FdSettingItemModel) {
        val bean = item.t as? SettingsBean ?: return
        if (item.itemType == FdSettingItemModel.TYPE_SECTION) return
        helper.setText(R.id.tv_settings_title, bean.title)
        // Selection follows the bean's shared isChecked flag, not any state of the adapter.
        helper.itemView.isSelected = bean.isChecked
        val context = helper.itemView.context
        val summary = if (bean == SettingsBean.account) accountSummary(context) else ""
        helper.setText(R.id.tv_settings_summary, summary)
        // An empty summary hides its line, so every entry but account shows its title alone.
        helper.setGone(R.id.tv_settings_summary, summary.isNotEmpty())
    }

    private fun accountSummary(context: Context): String {
        if (SystemUtils.isNotLoggedIn()) {
            return context.getString(R.string.settings_account_not_login)
        }
        val name = DeviceUserManager.getInstance().getUserInfo()?.UserName
        // A logged-in user with a null or empty name, or with no user info, gets the generic
        // logged-in text.
        return if (name.isNullOrEmpty()) context.getString(R.string.settings_account_logged_in) else name
    }
}
