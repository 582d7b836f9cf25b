/*
 * Fills the shared settings page layout with the super control title and text, and shows its
 * action button; a tap asks iMdmManager to show the WiFi control code.
 */
package com.briteto.p4bu.permissionguidance.fragment

import android.view.View
import android.widget.Button
import android.widget.TextView
import app.resources.LayoutIds
import com.briteto.p4bu.common.base.BaseFragment
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.setting.bean.SettingsBean
import resources.R

/** Super control: its WiFi, phone and PC parts; the WiFi control code is shown on request. */
class SuperControlFragment : BaseFragment(LayoutIds.fragment_settings_page) {

    override fun initView() {
        (findView(R.id.tv_page_title) as TextView).text = SettingsBean.supercontrol.title
        (findView(R.id.tv_page_content) as TextView).setText(R.string.super_control_content)
        (findView(R.id.btn_page_action) as Button).apply {
            setText(R.string.super_control_show_wifi_code)
            // The shared layout's button is made visible here, so the page does not depend on its
            // default visibility.
            visibility = View.VISIBLE
            setOnClickListener { P4buApplication.iMdmManager.viewSuperControlWifiCodeShow(true) }
        }
    }
}
