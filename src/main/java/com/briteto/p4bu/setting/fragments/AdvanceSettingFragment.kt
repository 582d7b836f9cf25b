/*
 * Fills the shared settings page with the advanced settings title and text, and a button that
 * opens a chooser over the apps that handle ACTION_SET_WALLPAPER.
 */
package com.briteto.p4bu.setting.fragments

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.resources.LayoutIds
import com.briteto.p4bu.common.base.BaseFragment
import com.briteto.p4bu.setting.bean.SettingsBean
import resources.R

/**
 * The advanced settings while control is on: the system settings stay closed, and only the
 * wallpaper can be chosen.
 */
class AdvanceSettingFragment : BaseFragment(LayoutIds.fragment_settings_page) {

    override fun initView() {
        (findView(R.id.tv_page_title) as TextView).text = SettingsBean.advance.title
        (findView(R.id.tv_page_content) as TextView).setText(R.string.advance_setting_content)
        (findView(R.id.btn_page_action) as Button).apply {
            setText(R.string.advance_setting_wallpaper)
            // The button is shown explicitly for this page.
            visibility = View.VISIBLE
            setOnClickListener {
                // Wrapping the intent in ACTION_CHOOSER makes the system show its picker each
                // time, with the given title, instead of going straight to a default app.
                startActivity(Intent(Intent.ACTION_CHOOSER).apply {
                    putExtra(Intent.EXTRA_INTENT, Intent(Intent.ACTION_SET_WALLPAPER))
                    putExtra(Intent.EXTRA_TITLE, getString(R.string.wallpaper_chooser_title))
                })
            }
        }
    }
}
