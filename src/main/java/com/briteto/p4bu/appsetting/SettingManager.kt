package com.briteto.p4bu.appsetting

import android.content.Context
import com.briteto.p4bu.app.managers.SiteRulesManager
import com.briteto.p4bu.ii.lib.entities.SettingItem
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.netcontroller.NetControlService

/**
 * Applies the settings of the current mode's setting strategy: [updateSettings] takes the items,
 * [execute] writes each into the [AppSetting] of the same code and then brings the VPN in line
 * with [AppSetting.VpnAvailableSetting].
 */
class SettingManager(private val context: Context) {

    private var settings: List<SettingItem> = emptyList()

    /** Null (no setting strategy) leaves nothing to write; the stored settings stay as they are. */
    fun updateSettings(settings: List<SettingItem>?) {
        this.settings = settings ?: emptyList()
    }

    fun execute() {
        for (item in settings) {
            if (!AppSetting.applySetting(item)) {
                LogUtils.d(TAG, "unknown setting code=${item.Code}")
            }
        }
        if (AppSetting.VpnAvailableSetting.value) {
            SiteRulesManager.checkAndRestartVpn()
        } else if (NetControlService.isVpnStart) {
            NetControlService.stop(context)
        }
    }

    private companion object {
        const val TAG = "P4buSettingMngr"
    }
}
