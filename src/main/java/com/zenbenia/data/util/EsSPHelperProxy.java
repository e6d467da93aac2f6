/*
 * Reads and writes one boolean in the private SharedPreferences store "es_data_api"; both calls
 * need a non-null Context.
 */
package com.zenbenia.data.util;

import android.content.Context;

/**
 * The SDK's saved settings.
 */
public class EsSPHelperProxy {

    private static final String SP_NAME = "es_data_api";
    private static final String KEY_SAVE_CODE_TABLE = "isSaveCodeTable";

    public static void setIsSaveCodeTable(Context context, boolean save) {
        // apply() updates the in-memory value at once and writes to disk in the background, so an
        // immediately following get already sees the new value.
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_SAVE_CODE_TABLE, save).apply();
    }

    /**
     * Saving the code table locally is on until turned off.
     */
    public static boolean getIsSaveCodeTable(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_SAVE_CODE_TABLE, true);
    }
}
