/*
 * Binds each AppManagerBean to an item_app_manager row: its label and package name as text, its
 * icon, and the uninstall mark.
 */
package com.briteto.p4bu.setting.adapter

import com.briteto.p4bu.setting.bean.AppManagerBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import resources.R

/** The app manager's rows: icon, label and package name, with the uninstall mark on uninstallable apps. */
class AppManagerListAdapter : BaseQuickAdapter<AppManagerBean, BaseViewHolder>(R.layout.item_app_manager) {

    override fun convert(helper: BaseViewHolder, item: AppManagerBean) {
        helper.setText(R.id.tv_app_label, item.label)
        helper.setText(R.id.tv_app_package, item.pkgName)
        // An app without a drawable gets the default app icon, so a recycled row never keeps
        // another app's icon.
        if (item.drawable != null) {
            helper.setImageDrawable(R.id.iv_app_icon, item.drawable)
        } else {
            helper.setImageResource(R.id.iv_app_icon, R.drawable.ic_default_app)
        }
        helper.setGone(R.id.tv_app_uninstall, item.enableUnInstall)
    }
}
