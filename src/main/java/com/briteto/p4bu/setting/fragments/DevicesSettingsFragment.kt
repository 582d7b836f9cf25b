/*
 * Shows the device model, the Android release and the current IP address in the shared settings
 * page.
 */
package com.briteto.p4bu.setting.fragments

import android.os.Build
import android.widget.TextView
import app.resources.LayoutIds
import com.briteto.p4bu.common.base.BaseFragment
import com.briteto.p4bu.ii.lib.utils.NetworkUtils
import com.briteto.p4bu.setting.bean.SettingsBean
import resources.R

/** The device: its model, Android version and IP address. */
class DevicesSettingsFragment : BaseFragment(LayoutIds.fragment_settings_page) {

    /**
     * Refilled on each resume; of the three values, only the IP address can change between
     * resumes.
     */
    override fun onResume() {
        super.onResume()
        (findView(R.id.tv_page_title) as TextView).text = SettingsBean.settings.title
        (findView(R.id.tv_page_content) as TextView).text =
            getString(R.string.devices_settings_content, Build.MODEL, Build.VERSION.RELEASE, NetworkUtils.getIp())
    }
}
