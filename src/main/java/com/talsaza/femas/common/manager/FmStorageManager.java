package com.talsaza.femas.common.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class FmStorageManager {
    private static final String NAME = "femas_storage";

    public static SharedPreferences getFmSharedPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void setItem(Context context, String key, String value) {
        getFmSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void save(Context context, String key, String value) {
        setItem(context, key, value);
    }

    /** The stored text, or "" when absent. */
    public static String read(Context context, String key) {
        return getFmSharedPreferences(context).getString(key, "");
    }
}
