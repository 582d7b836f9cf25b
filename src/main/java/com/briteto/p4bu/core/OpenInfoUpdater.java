package com.briteto.p4bu.core;

import com.briteto.p4bu.app.managers.AppInfoCache;
import com.briteto.p4bu.deviceanduser.DeviceUserManager;
import com.briteto.p4bu.ii.lib.entities.DeviceUserInfoTable;
import com.briteto.p4bu.ii.lib.utils.PrefsHelper;
import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the open info that the provider's look.open.info answers: the device user, the channel,
 * the current mode and the desktop data the launcher saved ("LauncherDate"), as one JSON object
 * kept in AppInfoCache under "briteto_open_info_index".
 */
public class OpenInfoUpdater {
    public static final String KEY_OPEN_INFO_INDEX = "briteto_open_info_index";

    public static void update() {
        DeviceUserInfoTable user = DeviceUserManager.getInstance().getDeviceUser();
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("UserId", user.UserId);
        info.put("UserName", user.UserName);
        info.put("CardNo", user.CardNo);
        info.put("Channel", ChannelConfig.getChannelOrGeneral());
        info.put("Mode", PrefsHelper.getInstance().getString("current_mode"));
        info.put("LauncherDate", PrefsHelper.getInstance().getString("LauncherDate"));
        AppInfoCache.getInstance().putString(KEY_OPEN_INFO_INDEX, new Gson().toJson(info));
    }
}
