package com.briteto.p4bu.core

import com.briteto.p4bu.common.utils.GsonUtil
import com.briteto.p4bu.deviceanduser.DeviceUserManager
import com.briteto.p4bu.ii.lib.entities.BrowserWebsite
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.strategy.manager.AppDb
import dao.CacheEntity

/**
 * Hands the website rules to the browser app, which reads them for the device user through
 * PackageContentProvider (WEBSITE_URI).
 */
object BrowserConnector {
    private const val TAG = "P4buBrowserConnector"

    /** Saves the rules as the user's browser websites and tells the browser they changed. */
    @JvmStatic
    fun sendBrowserUrl(website: BrowserWebsite?) {
        if (website == null) {
            return
        }
        val userId = DeviceUserManager.getInstance().getDeviceUser().UserId
        val json = GsonUtil.toJson(website)
        LogUtils.d(TAG, "sendBrowserUrl userId=$userId mode=${website.mode}")
        AppDb.getCacheDao().insert(CacheEntity(userId, CacheEntity.BROWSER_WEBSITE, json, System.currentTimeMillis()))
        P4buApplication.context.contentResolver.notifyChange(PackageContentProvider.WEBSITE_URI, null)
    }
}
