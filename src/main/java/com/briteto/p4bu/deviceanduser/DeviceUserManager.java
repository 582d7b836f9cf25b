package com.briteto.p4bu.deviceanduser;

import android.content.Intent;

import com.briteto.p4bu.common.http.FdResponse;
import com.briteto.p4bu.common.utils.GsonUtils;
import com.briteto.p4bu.common.utils.StatusReporter;
import com.briteto.p4bu.core.P4buApplication;
import com.briteto.p4bu.core.lib.data.MessageEvent;
import com.briteto.p4bu.deviceanduser.activitys.LoginActivity;
import com.briteto.p4bu.deviceanduser.model.IndexTable;
import com.briteto.p4bu.ii.lib.entities.DeviceUserInfoTable;
import com.briteto.p4bu.ii.lib.utils.LogUtils;
import com.briteto.p4bu.ii.lib.utils.PrefsHelper;
import com.briteto.p4bu.log.uselog.DeviceUseLogger;
import com.briteto.p4bu.log.uselog.DeviceUseType;

import org.greenrobot.eventbus.EventBus;

import network.ApiConfig;
import network.HttpHelper;

/**
 * The device user and its session: the index table the server hands out at login (token, ids,
 * storage paths) and the user taken from it. Both persist, so the session outlives a restart.
 */
public class DeviceUserManager {
    private static final String TAG = "P4buDeviceUserManager";
    private static final String KEY_INDEX = "device_user_index";
    /** The token the login came with; the account page and the launcher logout read it as the login state. */
    private static final String KEY_LOGIN_TOKEN = "dat_token";
    private static final DeviceUserManager instance = new DeviceUserManager();

    public interface LoginListener {
        void onSuccess(String message);

        void onFailure(int code, String message);
    }

    /** The server's reply to a login: Data is the index table of the session. */
    static class LoginResponse extends FdResponse {
        public IndexTable Data;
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
     * Ends the session on this device: the index table, its user and the login token are cleared.
     */
    public void logout(boolean force, int code, String reason, long delayMillis, LoginListener listener) {
        setIndexTable(new IndexTable());
        PrefsHelper.getInstance().putString(KEY_LOGIN_TOKEN, "");
        if (listener != null) {
            listener.onSuccess(reason);
        }
    }

    /**
     * Logs this device in with the token a login app handed over. The server answers with the
     * index table of the session, which is kept; the token is kept as the login state, and
     * "msg:login_success" goes out. {@code caller} and {@code action} name the sender, {@code data}
     * is what it sent with the token. The listener (may be null) hears the outcome on a worker
     * thread; {@code force} is only logged.
     */
    public void login(boolean force, String token, String caller, String data, String action, LoginListener listener) {
        LogUtils.i(TAG, "login force=" + force + " caller=" + caller + " action=" + action);
        HttpHelper.postJson(ApiConfig.buildUrl("/api/device-users/login"))
                .D("Token", token)
                .D("Caller", caller)
                .D("Data", data)
                .D("Action", action)
                .D("DeviceId", getIndexTable().DeviceId)
                .D("SerialNumber", P4buApplication.iMdmManager.getSerialNumber())
                .h(LoginResponse.class)
                .subscribe(response -> {
                    String message = response.Message == null ? "" : response.Message;
                    if (response.Code != 200 || response.Data == null || response.Data.UserToken.isEmpty()) {
                        reportState(false, response.Code, "login " + message);
                        if (listener != null) {
                            listener.onFailure(response.Code, message);
                        }
                        return;
                    }
                    setIndexTable(response.Data);
                    PrefsHelper.getInstance().putString(KEY_LOGIN_TOKEN, token);
                    reportState(true, response.Code, "login " + message);
                    EventBus.getDefault().post(new MessageEvent("msg:login_success"));
                    if (listener != null) {
                        listener.onSuccess(message);
                    }
                }, throwable -> {
                    LogUtils.e(TAG, "login Throwable = " + throwable);
                    reportState(false, -1, "login " + throwable);
                    if (listener != null) {
                        listener.onFailure(-1, String.valueOf(throwable.getMessage()));
                    }
                });
    }

    /**
     * Opens the login screen of the login package with {@code message} for the user; {@code code}
     * and {@code reason} go to the log.
     */
    public void showLogin(int code, String message, String reason) {
        LogUtils.i(TAG, "showLogin code=" + code + " reason=" + reason);
        android.content.Context context = LogUtils.getContext();
        context.startActivity(new Intent(context, LoginActivity.class)
                .putExtra(LoginActivity.EXTRA_PACKAGE_NAME, StatusReporter.getInstance().loginPackage())
                .putExtra(LoginActivity.EXTRA_MESSAGE, message)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Asks for a login while nobody is logged in on this device; a logged-in device ignores it. */
    public void requestLogin(int code, String message, String reason) {
        if (isActivated()) {
            LogUtils.d(TAG, "requestLogin ignored, logged in; reason=" + reason);
            return;
        }
        showLogin(code, message, reason);
    }
}
