/*
 * Fills the shared settings page with the About title, a text built from the app's version name
 * and the device id, and an update button.
 */
package com.briteto.p4bu.setting.fragments

import android.widget.Button
import android.widget.TextView
import app.resources.LayoutIds
import com.briteto.p4bu.common.base.BaseFragment
import com.briteto.p4bu.deviceanduser.DeviceUserManager
import com.briteto.p4bu.deviceanduser.UpdateMngr
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils
import com.briteto.p4bu.setting.bean.SettingsBean
import resources.R

/** The app's version and the device number, with the update check. */
class AboutFragment : BaseFragment(LayoutIds.fragment_settings_page) {

    override fun initView() {
        (findView(R.id.tv_page_title) as TextView).text = SettingsBean.about.title
        // The version is looked up by the fragment context's own package name.
        val version = ApplicationUtils.instance.getVersionNamePackageName(mContext.packageName)
        val deviceId = DeviceUserManager.getInstance().indexTable.DeviceId
        (findView(R.id.tv_page_content) as TextView).text = getString(R.string.about_content, version, deviceId)
        (findView(R.id.btn_page_action) as Button).apply {
            setText(R.string.about_check_update)
            visibility = android.view.View.VISIBLE
            // A tap asks UpdateMngr for a check started by the user.
            setOnClickListener { UpdateMngr.getInstance().checkUpdateByUser() }
        }
    }
}
