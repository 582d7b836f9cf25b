package com.briteto.p4bu.deviceanduser;

import android.os.Build;

import com.briteto.p4bu.common.http.FdResponse;
import com.briteto.p4bu.core.ChannelConfig;
import com.briteto.p4bu.core.P4buApplication;
import com.briteto.p4bu.deviceanduser.model.IndexTable;
import com.briteto.p4bu.ii.lib.entities.DeviceInfoTable;
import com.briteto.p4bu.ii.lib.utils.LogUtils;

import network.ApiConfig;
import network.HttpHelper;

/**
 * Registers this device with the server. The server answers with its id for the device, which is
 * kept as the index table's DeviceId: StatusReporter counts the device as ready from then on.
 */
public class DeviceUserRegistry {
    private static final String TAG = "P4buDeviceUserRegistry";
    public static final DeviceUserRegistry instance = new DeviceUserRegistry();

    public interface DeviceRegisterListener {
        void onRegisterSuccess(String message);

        void onRegisterFail(int code, String message);
    }

    /** The server's reply to a registration: Data carries its id for the device. */
    static class RegisterResponse extends FdResponse {
        public DeviceInfoTable Data;
    }

    private final Registrar registrar = new Registrar();

    private DeviceUserRegistry() {
    }

    public static DeviceUserRegistry getInstance() {
        return instance;
    }

    public Registrar registrar() {
        return registrar;
    }

    public static class Registrar {
        /**
         * Sends the device's serial number, MAC address, model and channel with the given user
         * name, password and card number; the listener hears the outcome on a worker thread.
         * {@code caller} only names the caller in the log.
         */
        public void registerDevice(String caller, String userName, String password, String cardNo,
                                   DeviceRegisterListener listener) {
            LogUtils.i(TAG, "registerDevice caller=" + caller);
            HttpHelper.postJson(ApiConfig.buildUrl("/api/devices/register"))
                    .D("SerialNumber", P4buApplication.iMdmManager.getSerialNumber())
                    .D("MacAddress", P4buApplication.iMdmManager.getMacAddress())
                    .D("Model", Build.MODEL)
                    .D("Channel", ChannelConfig.getChannelOrGeneral())
                    .D("UserName", userName)
                    .D("Password", password)
                    .D("CardNo", cardNo)
                    .h(RegisterResponse.class)
                    .subscribe(response -> onReply(response, listener),
                            throwable -> {
                                LogUtils.e(TAG, "registerDevice Throwable = " + throwable);
                                listener.onRegisterFail(-1, String.valueOf(throwable.getMessage()));
                            });
        }

        private void onReply(RegisterResponse response, DeviceRegisterListener listener) {
            String message = response.Message == null ? "" : response.Message;
            if (response.Code != 200 || response.Data == null || response.Data.Id == null || response.Data.Id.isEmpty()) {
                listener.onRegisterFail(response.Code, message);
                return;
            }
            DeviceUserManager manager = DeviceUserManager.getInstance();
            IndexTable index = manager.getIndexTable();
            index.DeviceId = response.Data.Id;
            manager.setIndexTable(index);
            listener.onRegisterSuccess(message);
        }
    }
}
