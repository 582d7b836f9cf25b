/*
 * Each time the page resumes, shows whether a guardian is bound, or, when none is, the device id
 * to bind with.
 */
package com.briteto.p4bu.setting.fragments

import android.widget.TextView
import app.resources.LayoutIds
import com.briteto.p4bu.common.base.BaseFragment
import com.briteto.p4bu.deviceanduser.DeviceUserManager
import com.briteto.p4bu.setting.bean.SettingsBean
import resources.R

/** Whether a parent is bound to this device; unbound, the device number the parent binds with. */
class BindDeviceFragment : BaseFragment(LayoutIds.fragment_settings_page) {

    /**
     * Filled in onResume rather than once, so a binding made while the page was away shows on
     * return.
     */
    override fun onResume() {
        super.onResume()
        (findView(R.id.tv_page_title) as TextView).text = SettingsBean.parentbind.title
        val manager = DeviceUserManager.getInstance()
        (findView(R.id.tv_page_content) as TextView).text = if (manager.getUserInfo().isGuardBind) {
            getString(R.string.bind_device_bound)
        } else {
            getString(R.string.bind_device_unbound, manager.indexTable.DeviceId)
        }
    }
}
