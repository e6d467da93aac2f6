/*
 * Logs at debug level only while the base API singleton has debugging enabled; otherwise nothing
 * is logged and -1 is returned.
 */
package com.talsaza.femas.common.util;

import android.util.Log;

import com.talsaza.femas.common.api.FemasBaseApi;

public class DebugLog {

    public static int log(String tag, String msg) {
        boolean enableDebug = FemasBaseApi.getInstance().isEnableDebug();
        return enableDebug ? Log.d(tag, msg) : -1;
    }
}
