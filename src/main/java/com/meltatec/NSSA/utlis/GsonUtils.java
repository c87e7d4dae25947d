/*
 * Converts between Java objects and JSON text using Gson and org.json. Two shared Gson instances
 * are built once when the class loads: one writes null fields and one drops them. Parsing always
 * goes through the null-writing instance. Serialization picks an instance by flag and writes nulls
 * by default.
 */
package com.meltatec.NSSA.utlis;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class GsonUtils {
    public static final Gson gson = createGson(false);
    /**
     * This setting only affects serialization, so using this instance for fromJson parses exactly
     * as the other one would.
     */
    public static final Gson gsonSerializeNulls = createGson(true);

    public static Gson createGson(boolean serializeNulls) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        if (serializeNulls) {
            gsonBuilder.serializeNulls();
        }
        return gsonBuilder.create();
    }

    public static <T> T fromJson(String str, Class<T> cls) {
        return gsonSerializeNulls.fromJson(str, cls);
    }

    public static <T> T fromJsonType(String str, Type type) {
        return gsonSerializeNulls.fromJson(str, type);
    }

    public static String toJson(Object obj) {
        // A null field is written as a key with a null value, e.g. {"name":null}, instead of being
        // left out.
        return toJsonWithNulls(obj, true);
    }

    public static String toJsonWithNulls(Object obj, boolean serializeNulls) {
        Gson selectedGson;
        if (serializeNulls) {
            selectedGson = gsonSerializeNulls;
        } else {
            selectedGson = gson;
        }
        return selectedGson.toJson(obj);
    }

    /**
     * The result is never null. A null or unparseable string gives a JSONObject holding only an
     * "error" key, and the parse exception is printed.
     */
    public static JSONObject toJsonObject(String str) throws JSONException {
        try {
            if (str == null) {
                str = "{\"error\":\"错误信息为空\"}";
            }
            return new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject("{\"error\":\"错误信息为空\"}");
        }
    }
}
