package com.briteto.p4bu.appsetting;

import com.briteto.p4bu.ii.lib.utils.PrefsHelper;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One persisted, typed setting of {@link AppSetting}. The key is the setting's code; the value is
 * kept as text and read back in the type of the default, which an unset setting returns.
 */
public class Setting<T> {
    private final String key;
    private final T defValue;

    public Setting(String key, T defValue) {
        this.key = key;
        this.defValue = defValue;
    }

    public String getKey() {
        return key;
    }

    @SuppressWarnings("unchecked")
    public T getValue() {
        String text = PrefsHelper.getInstance().getString("AppSetting." + key, null);
        if (text == null) {
            return defValue;
        }
        if (defValue instanceof Boolean) {
            return (T) Boolean.valueOf(text);
        } else if (defValue instanceof Integer) {
            return (T) Integer.valueOf(text);
        } else if (defValue instanceof Long) {
            return (T) Long.valueOf(text);
        } else if (defValue instanceof Float) {
            return (T) Float.valueOf(text);
        }
        return (T) text;
    }

    public void setValue(T value) {
        PrefsHelper.getInstance().putString("AppSetting." + key, String.valueOf(value));
    }

    /** A list setting holds a JSON array of strings; unset or empty is an empty list. */
    public List<String> valueStringList() {
        String text = String.valueOf(getValue());
        if (text.isEmpty()) {
            return Collections.emptyList();
        }
        return Arrays.asList(new Gson().fromJson(text, String[].class));
    }
}
