package com.briteto.p4bu.ii.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key/value settings, kept in its default SharedPreferences file. Values are stored as
 * given: the NoEncode variants read and write the same entries as the plain ones.
 */
public class PrefsHelper {
    private static final PrefsHelper instance = new PrefsHelper();

    public static PrefsHelper getInstance() {
        return instance;
    }

    /** The app's default preferences file: the one store of its settings. */
    public static SharedPreferences store(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** The store of the application context that LogUtils.init handed in. */
    private SharedPreferences prefs() {
        return store(LogUtils.getContext());
    }

    /** An absent key reads as "". */
    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public String getStringNoEncode(String key, String defValue) {
        return getString(key, defValue);
    }

    public void putStringNoEncode(String key, String value) {
        putString(key, value);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public boolean contains(String key) {
        return prefs().contains(key);
    }
}
