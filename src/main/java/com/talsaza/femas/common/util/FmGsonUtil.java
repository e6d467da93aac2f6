package com.talsaza.femas.common.util;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;

public class FmGsonUtil {
    private static final Gson GSON = new Gson();

    /** The JSON object in json; an empty object, never null, when json is empty or not an object. */
    public static JSONObject fromJson(String json) {
        if (FmStringUtil.isNotEmpty(json)) {
            try {
                return new JSONObject(json);
            } catch (JSONException ignored) {
            }
        }
        return new JSONObject();
    }

    /** The json as cls; null when json is empty or not JSON of that shape. */
    public static <T> T fromJson(String json, Class<T> cls) {
        return fromJson(json, (Type) cls);
    }

    /** The json as type; null when json is empty or not JSON of that shape. */
    public static <T> T fromJson(String json, Type type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
