package com.briteto.p4bu.app.managers;

import com.briteto.p4bu.ii.lib.data.AppInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide cache of installed apps' infos by package name, and of the index strings that
 * PackageContentProvider hands out (such as "briteto_open_info_index").
 */
public class AppInfoCache {
    private static final AppInfoCache instance = new AppInfoCache();

    private final Map<String, AppInfo> appInfos = new ConcurrentHashMap<>();
    private final Map<String, String> strings = new ConcurrentHashMap<>();

    public static AppInfoCache getInstance() {
        return instance;
    }

    /** The cached info of a package, or null when none is cached. */
    public AppInfo get(String packageName) {
        return packageName == null ? null : appInfos.get(packageName);
    }

    /** Caches the info under its package name, replacing an older one. */
    public void put(AppInfo appInfo) {
        if (appInfo == null || appInfo.getPackageName() == null) {
            return;
        }
        appInfos.put(appInfo.getPackageName(), appInfo);
    }

    /** An absent key reads as "". */
    public String getString(String key) {
        String value = strings.get(key);
        return value == null ? "" : value;
    }

    public void putString(String key, String value) {
        strings.put(key, value == null ? "" : value);
    }
}
