/*
 * Writes Android debug logs, checking the API singleton's debug flag on every call, so turning it
 * on or off takes effect at once.
 */
package com.talsaza.femas.estar.util;

import android.util.Log;

import com.talsaza.femas.estar.api.FemasEstarApi;

/**
 * 调试日志，仅在 FemasEstarApi.enableDebug(true) 后输出
 */
public class AppLogger {

    public static void log(String tag, String msg) {
        if (FemasEstarApi.getInstance().isEnableDebug()) {
            Log.d(tag, msg);
        }
    }
}
