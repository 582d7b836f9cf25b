package com.briteto.p4bu.ii.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key/value settings, kept in its default SharedPreferences file. Values are stored as
 * given: the NoEncode variants read and write the same entries as the plain ones.
 */
public class PrefsHelper {
    private static volatile PrefsHelper instance;

    private final SharedPreferences prefs;

    private PrefsHelper(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static PrefsHelper getInstance() {
        if (instance == null) {
            synchronized (PrefsHelper.class) {
                if (instance == null) {
                    instance = new PrefsHelper(LogUtils.getContext());
                }
            }
        }
        return instance;
    }

    /** An absent key reads as "". */
    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getStringNoEncode(String key, String defValue) {
        return getString(key, defValue);
    }

    public void putStringNoEncode(String key, String value) {
        putString(key, value);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }
}
