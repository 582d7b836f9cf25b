/*
 * Reacts to device-admin broadcasts. It informs the MDM manager of the admin state or owner role,
 * caches the device-owner result in P4buApplication, and posts "msg:update_DeviceAdmin" on the
 * default EventBus so subscribers refresh.
 */
package com.briteto.p4bu.ii.receivers;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.briteto.p4bu.core.P4buApplication;
import com.briteto.p4bu.core.lib.data.MessageEvent;
import com.briteto.p4bu.ii.lib.utils.DeviceOwnerUtils;
import com.briteto.p4bu.ii.lib.utils.LogUtils;
import com.briteto.p4bu.ii.lib.utils.Util;

import org.greenrobot.eventbus.EventBus;

public class AdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
        LogUtils.d("P4buAdminReceiver","onEnabled intent:" + intent);
        P4buApplication.iMdmManager.adminReceiverOnEnabled(context);

        EventBus.getDefault().post(new MessageEvent("msg:update_DeviceAdmin"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.d("P4buAdminReceiver","AdminReceiverOnReceive:" + intent.toString());
        super.onReceive(context, intent);

        boolean isDeviceOwner = DeviceOwnerUtils.isDeviceOwner();
        boolean isProfileOwner = DeviceOwnerUtils.isProfileOwner();
        boolean isAdminActive = DeviceOwnerUtils.isAdminActive();

        // Only device ownership is cached globally; the profile-owner and admin-active results are
        // only logged.
        P4buApplication.isDeviceOwner = isDeviceOwner;

        LogUtils.d("P4buAdminReceiver","isDeviceOwner:" + isDeviceOwner + "isProfileOwner:" + isProfileOwner + ",isAdminActive=" + isAdminActive);

        if (isDeviceOwner) {
            // Each role call catches Throwable, so a failure is logged without stopping the
            // profile-owner step or the event post. Both calls run when both roles hold.
            try {
                P4buApplication.iMdmManager.setDeviceOwner();
            } catch (Throwable e) {
                LogUtils.e("P4buAdminReceiver","deviceOwnerSetFailed:" + Util.dumpException(e));
            }
        }

        if (isProfileOwner) {
            try {
                P4buApplication.iMdmManager.setProfileOwner();
            } catch (Throwable e) {
                LogUtils.e("P4buAdminReceiver","setProfileOwner:" + Util.dumpException(e));
            }
        }

        EventBus.getDefault().post(new MessageEvent("msg:update_DeviceAdmin"));
    }
}
