package com.briteto.p4bu.common.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's Gson wrapper. Parsing never throws: a missing or unparsable text gives null for a
 * bean and an empty, mutable list for a list. {@link GsonUtil} is the same helper under its other
 * name.
 */
public final class GsonUtils {
    private static final Gson GSON = new Gson();

    private GsonUtils() {
    }

    /** Serialises any value; null becomes "null". */
    public static String jsonCreate(Object src) {
        return GSON.toJson(src);
    }

    public static <T> T json2Bean(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static <T> List<T> json2BeanArrayPlus(String json, Class<T> clazz) {
        List<T> list = null;
        try {
            list = GSON.fromJson(json, TypeToken.getParameterized(ArrayList.class, clazz).getType());
        } catch (JsonParseException e) {
            // falls through to the empty list
        }
        return list != null ? list : new ArrayList<>();
    }
}
