/*
 * Thin wrapper over android.util.Log. Both d methods check the enabled switch first, while push
 * always writes at warning level without checking it.
 */
package com.zenbenia.data.util;

import android.util.Log;

/**
 * SDK log. Debug lines can be turned off; pushed notices are always written.
 */
public class EsLog {

    private static final String TAG = "EsLog";
    /**
     * volatile, so a change made through setEnabled on one thread is seen by logging calls on
     * other threads; it starts out true.
     */
    private static volatile boolean enabled = true;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void d(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (enabled) {
            Log.d(tag, msg, tr);
        }
    }

    /**
     * A notice pushed by the quote service (event 15): its code, contract and verify text.
     */
    public static void push(int code, String contractNo, String verifyCode) {
        Log.w(TAG, "push code=" + code + " contractNo=" + contractNo + " text=" + verifyCode);
    }
}
