package com.briteto.p4bu.ii.lib.entities;

import android.os.Build;

import com.briteto.p4bu.core.P4buApplication;
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils;

/**
 * The device's info as uploaded to the server; Id is the server's id for it.
 */
public class DeviceInfoTable {
    public String Id;
    public String DeviceId;
    public String Brand;
    public String Model;
    public String OsVersion;
    public int SdkInt;
    public long AppVersionCode;

    /** The device's info as it is now; the server's id and device id come from the stored ones. */
    public static DeviceInfoTable fetchDeviceInfo() {
        DeviceInfoTable table = new DeviceInfoTable();
        DeviceInfoTable stored = P4buApplication.db.getDeviceInfo();
        table.Id = stored == null ? null : stored.Id;
        table.DeviceId = P4buApplication.db.getIndex().DeviceId;
        table.Brand = Build.BRAND;
        table.Model = Build.MODEL;
        table.OsVersion = Build.VERSION.RELEASE;
        table.SdkInt = Build.VERSION.SDK_INT;
        table.AppVersionCode = ApplicationUtils.Companion.getInstance().getVersionCodePackageName(P4buApplication.context.getPackageName());
        return table;
    }
}
