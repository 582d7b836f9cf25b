/*
 * Turns device switches (USB debugging, Bluetooth, eye protection, USB transfer, SD card, free
 * mode, factory reset) on or off through P4buApplication.iMdmManager. setSwitches is the entry
 * point: given strategy items, it dispatches each one by Code, and a stored device-status value
 * above -1 takes priority over the item's IsEnabled. Given no items, it re-applies the stored
 * device-status values, or else the current P4buApplication flags. All state lives in static
 * fields of P4buApplication and AppBanManager; the instance keeps none.
 */
package com.briteto.p4bu.app.managers;

import android.content.Context;

import com.briteto.p4bu.appsetting.AppSetting;
import com.briteto.p4bu.common.utils.GsonUtil;
import com.briteto.p4bu.core.P4buApplication;
import com.briteto.p4bu.ii.lib.entities.DeviceStatusTable;
import com.briteto.p4bu.ii.lib.entities.StrategyTable;
import com.briteto.p4bu.ii.lib.utils.LogUtils;

import java.util.List;

import app.systemban.AppBanManager;

public class SwitchManager {
    /**
     * The context is ignored, so instances are interchangeable.
     */
    public SwitchManager(Context context) {

    }

    /**
     * Static, unlike the other setters. It writes the flag, then the activity allow map, then the
     * MDM setting.
     */
    public static void setUsbDebug(boolean enable) {
        P4buApplication.IsOpenUsbDebug = enable;

        if (enable) {
            // While debugging is enabled, the USB debugging confirmation activity is keyed in the
            // allow map with "com.android.settings". Disabling removes that key.
            AppBanManager.instance.getAllowActivities().put("com.android.systemui.usb.UsbDebuggingActivity", "com.android.settings");
        } else {
            AppBanManager.instance.getAllowActivities().remove("com.android.systemui.usb.UsbDebuggingActivity");
        }

        P4buApplication.iMdmManager.setUsbDebugEnable(enable);
    }

    public void setBluetooth(boolean enable) {
        P4buApplication.IsOpenBluetooth = enable;
        P4buApplication.iMdmManager.setBluetoothEnable(enable);
    }

    public void setEyeProtect(boolean enable) {
        P4buApplication.IsOpenEyeProtect = enable;
        P4buApplication.iMdmManager.setEyeProtectModeEnable(enable);
    }

    public void setSwitches(List<StrategyTable.SwitchItem> switchItems) {
        // In DeviceStatusTable, -1 means no stored value. Any value above -1 wins: 0 means off and
        // anything else means on. For example, OpenBluetooth = 0 gives off, 2 gives on, and -1
        // falls back to the flag or item.
        DeviceStatusTable deviceStatusTable = P4buApplication.db.getDeviceStatus();
        LogUtils.d("P4buSwitchMngr","deviceStatusTable="+ GsonUtil.toJson(deviceStatusTable));
        // In this branch the stored-value cases for USB transfer, Bluetooth and eye protection
        // call iMdmManager directly, so their P4buApplication flags keep their old values. USB
        // debugging goes through setUsbDebug either way, which also updates its flag and allow
        // map.
        if (switchItems == null || switchItems.isEmpty()) {
            LogUtils.d("P4buSwitchMngr","set addition switch values.");
            if (deviceStatusTable.OpenUsbTransfer > -1) {
                P4buApplication.iMdmManager.setUsbTransferEnable(deviceStatusTable.OpenUsbTransfer != 0);
            } else {
                // Re-sends the current flag so the device matches what the app already records.
                setUsbTransfer(P4buApplication.IsOpenUsbTransfer);
            }

            if (deviceStatusTable.OpenBluetooth > -1) {
                P4buApplication.iMdmManager.setBluetoothEnable(deviceStatusTable.OpenBluetooth != 0);
            } else {
                setBluetooth(P4buApplication.IsOpenBluetooth);
            }

            if (deviceStatusTable.OpenUsbDebug > -1) {
                setUsbDebug(deviceStatusTable.OpenUsbDebug != 0);
            } else {
                setUsbDebug(P4buApplication.IsOpenUsbDebug);
            }

            if (deviceStatusTable.OpenEyeProtect > -1) {
                P4buApplication.iMdmManager.setEyeProtectModeEnable(deviceStatusTable.OpenEyeProtect != 0);
            } else {
                setEyeProtect(P4buApplication.IsOpenEyeProtect);
            }
        } else
            for (StrategyTable.SwitchItem switchItem : switchItems) {
                // Items whose Name starts with either prefix are skipped before their Code is
                // read.
                if (switchItem.Name.startsWith("插件_") || switchItem.Name.startsWith("控件_")) continue;
                LogUtils.d("P4buSwitchMngr","setSwitch item.Name = " + switchItem.Name + "item.Code =" + switchItem.Code + ",item.IsEnabled = " + switchItem.IsEnabled);
                // Codes not listed below are ignored without a log.
                switch (switchItem.Code) {
                    // Resets the device only when the item is enabled.
                    case "setReset":
                        if (switchItem.IsEnabled) P4buApplication.iMdmManager.factoryReset();
                        break;
                    case "AllowUsbTransfer":
                        // A stored value overrides the item. For example, OpenUsbTransfer = 1 with
                        // IsEnabled false still enables transfer.
                        setUsbTransfer(deviceStatusTable.OpenUsbTransfer > -1 ? deviceStatusTable.OpenUsbTransfer != 0 : switchItem.IsEnabled);
                        break;
                    case "EyeProtect":
                        setEyeProtect(deviceStatusTable.OpenEyeProtect > -1 ? deviceStatusTable.OpenEyeProtect != 0 : switchItem.IsEnabled);
                        break;
                    /**
                     * 蓝牙
                     */
                    case "AllowBluetooth":
                        setBluetooth(deviceStatusTable.OpenBluetooth > -1 ? deviceStatusTable.OpenBluetooth != 0 : switchItem.IsEnabled);
                        break;
                    case "AllowUsbDebug":
                        setUsbDebug(deviceStatusTable.OpenUsbDebug > -1 ? deviceStatusTable.OpenUsbDebug != 0 : switchItem.IsEnabled);
                        break;
                    case "AllowSdCard":
                        // SD card and free mode always take the item's value, have no stored
                        // override, and are not touched when the list is empty.
                        P4buApplication.iMdmManager.setSdCardEnable(switchItem.IsEnabled);
                        break;
                    case "AllowFreeMode":
                        AppSetting.setAllowFreeMode(switchItem.IsEnabled);
                        break;
                }
            }
    }

    /**
     * The flag is written first because the empty-list fallback in setSwitches reads it back.
     */
    public void setUsbTransfer(boolean enabled) {
        P4buApplication.IsOpenUsbTransfer = enabled;
        LogUtils.d("P4buSwitchMngr","setUsbTransferStatus enable=" + enabled);
        P4buApplication.iMdmManager.setUsbTransferEnable(enabled);
    }
}
