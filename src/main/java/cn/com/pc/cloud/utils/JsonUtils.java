/*
 * Wraps fastjson to convert objects to and from JSON text, maps and typed lists, and to sort lists
 * of JSONObject by a string field. The parse helpers differ on failure: toJSONObject and the
 * String jsonToPojo log and return null, toJSONArray returns an empty array, and the other
 * converters let exceptions propagate.
 */
package cn.com.pc.cloud.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtils {
    private static final Logger log = LoggerFactory.getLogger(JsonUtils.class);

    public static String objectToJson(Object object) {
        return JSON.toJSONString(object);
    }

    public static JSONObject toJSONObject(String json) {
        try {
            return JSON.parseObject(json);
        } catch (Exception e) {
            e.printStackTrace();
            log.warn("toJSONObjectErr::{}", e);
            return null;
        }
    }

    public static Map<String, Object> toMap(Object obj) {
        // The cast holds only when obj serializes to a JSON object. A list or scalar gives a
        // non-Map result, and the cast then throws ClassCastException.
        return (Map<String, Object>) JSON.toJSON(obj);
    }

    public static JSONArray toJSONArray(String json) {
        try {
            return JSON.parseArray(json);
        } catch (Exception e) {
            e.printStackTrace();
            log.warn("toJSONObjectErr::{}", e);
            return new JSONArray();
        }
    }

    public static <T> T jsonToPojo(String jsonData, Class<T> beanType) {
        try {
            return JSON.parseObject(jsonData, beanType);
        } catch (Exception e) {
            log.warn("jsonToPojo::{}", e);
            return null;
        }
    }

    public static <T> T jsonToPojo(Object object, Class<T> beanType) {
        // Converts one object to another type by going through JSON text, so field names decide
        // what is copied.
        return JSON.parseObject(JSON.toJSONString(object), beanType);
    }

    public static <T> List<T> jsonToList(String jsonData, Class<T> beanType) {
        // Parse errors are not caught here and reach the caller.
        return JSON.parseArray(jsonData, beanType);
    }

    public static <T> List<T> jsonToList(Object jsonData, Class<T> beanType) {
        return JSON.parseArray(objectToJSONString(jsonData), beanType);
    }

    public static String objectToJSONString(Object object) {
        return JSON.toJSONString(object);
    }

    public static void sort(List list, String key, boolean asc) {
        // A null list, an empty list or a blank key leaves the list untouched.
        if (list == null || list.size() == 0 || StringUtils.isBlank(key)) {
            return;
        }
        if (asc) {
            // Values are compared as strings, so "10" sorts before "9". Nulls come first, and any
            // element that is not a JSONObject throws ClassCastException.
            list.sort(Comparator.comparing(obj -> ((JSONObject) obj).getString(key), Comparator.nullsFirst(Comparator.naturalOrder())));
        } else {
            // Reversing the whole comparator also moves null values to the end.
            list.sort(Comparator.comparing(obj -> ((JSONObject) obj).getString(key), Comparator.nullsFirst(Comparator.naturalOrder())).reversed());
        }
    }

    public static void sortAsc(List list, String key) {
        sort(list, key, true);
    }

    public static void sortDesc(List list, String key) {
        sort(list, key, false);
    }
}
