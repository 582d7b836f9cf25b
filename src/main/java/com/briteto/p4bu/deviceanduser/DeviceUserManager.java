package com.briteto.p4bu.deviceanduser;

import com.briteto.p4bu.common.utils.GsonUtils;
import com.briteto.p4bu.common.utils.StatusReporter;
import com.briteto.p4bu.deviceanduser.model.IndexTable;
import com.briteto.p4bu.ii.lib.entities.DeviceUserInfoTable;
import com.briteto.p4bu.ii.lib.utils.PrefsHelper;
import com.briteto.p4bu.log.uselog.DeviceUseLogger;
import com.briteto.p4bu.log.uselog.DeviceUseType;

/**
 * The device user and its session: the index table the server hands out at login (token, ids,
 * storage paths) and the user taken from it. Both persist, so the session outlives a restart.
 */
public class DeviceUserManager {
    private static final String KEY_INDEX = "device_user_index";
    private static final DeviceUserManager instance = new DeviceUserManager();

    public interface LoginListener {
        void onSuccess(String message);

        void onFailure(int code, String message);
    }

    private IndexTable indexTable;
    public DeviceUserInfoTable mDevUserInfo;

    private DeviceUserManager() {
        IndexTable stored = GsonUtils.json2Bean(PrefsHelper.getInstance().getString(KEY_INDEX), IndexTable.class);
        apply(stored != null ? stored : new IndexTable());
    }

    public static DeviceUserManager getInstance() {
        return instance;
    }

    public synchronized IndexTable getIndexTable() {
        return indexTable;
    }

    public synchronized void setIndexTable(IndexTable index) {
        PrefsHelper.getInstance().putString(KEY_INDEX, GsonUtils.jsonCreate(index));
        apply(index);
    }

    private void apply(IndexTable index) {
        indexTable = index;
        mDevUserInfo = GsonUtils.json2Bean(GsonUtils.jsonCreate(index), DeviceUserInfoTable.class);
    }

    public DeviceUserInfoTable getDeviceUser() {
        return mDevUserInfo;
    }

    public DeviceUserInfoTable getUserInfo() {
        return getDeviceUser();
    }

    /**
     * Records how a request of this device ended; the entry goes to the device-use log, which the
     * log sync uploads.
     */
    public void reportState(boolean success, int code, String message) {
        StatusReporter.getInstance().log("reportState success=" + success + " code=" + code + " " + message);
        DeviceUseLogger.INSTANCE.logResult(DeviceUseType.Exception, success ? "success" : "fail " + code, message);
    }

    /** A device is activated once a user has logged in on it. */
    public boolean isActivated() {
        return !getIndexTable().UserToken.isEmpty();
    }

    /**
     * Ends the session on this device: the index table and its user are cleared.
     */
    public void logout(boolean force, int code, String reason, long delayMillis, LoginListener listener) {
        setIndexTable(new IndexTable());
        if (listener != null) {
            listener.onSuccess(reason);
        }
    }
}
