/*
 * Forwards each call unchanged to GsonUtils, so a JSON parse failure gives null for a bean and an
 * empty list for a list.
 */
package com.briteto.p4bu.common.utils;

import java.util.List;

/** {@link GsonUtils} under the names part of the code calls it by. */
public final class GsonUtil {

    private GsonUtil() {
    }

    public static String toJson(Object src) {
        return GsonUtils.jsonCreate(src);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GsonUtils.json2Bean(json, clazz);
    }

    public static <T> T jsonToBean(String json, Class<T> clazz) {
        return GsonUtils.json2Bean(json, clazz);
    }

    /**
     * fromJsonList and jsonToList make the same call, which returns an ArrayList of clazz elements
     * and never null.
     */
    public static <T> List<T> fromJsonList(String json, Class<T> clazz) {
        return GsonUtils.json2BeanArrayPlus(json, clazz);
    }

    public static <T> List<T> jsonToList(String json, Class<T> clazz) {
        return GsonUtils.json2BeanArrayPlus(json, clazz);
    }
}
