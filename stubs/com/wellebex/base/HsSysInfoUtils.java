package com.wellebex.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * Stand-in for the UFX system-info collector (an outside SDK no registry serves). init collects the real device's
 * model, OS, ids and network through Android APIs. Its own plain form: getSysInfo gives the values joined by ";" in a
 * fixed order, getSysInfoCompletion one "1"/"0" per value (collected or not), getAbnormalType "0" when all were
 * collected, "1" when some are missing (named by getDetailError), "2" before init.
 */
public class HsSysInfoUtils {
    private static final String[] NAMES = {"model", "os", "androidId", "simOperator", "operatorName", "network"};
    private static final HsSysInfoUtils INSTANCE = new HsSysInfoUtils();
    private String[] values;

    public static HsSysInfoUtils getInstance() {
        return INSTANCE;
    }

    @SuppressLint("HardwareIds")
    public synchronized void init(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm == null ? null : cm.getActiveNetworkInfo();
        values = new String[]{Build.MANUFACTURER + " " + Build.MODEL, "Android " + Build.VERSION.RELEASE,
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
                tm == null ? null : tm.getSimOperator(), tm == null ? null : tm.getNetworkOperatorName(),
                net == null || !net.isConnected() ? null : net.getTypeName()};
    }

    public synchronized String getSysInfo() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; values != null && i < values.length; i++) {
            sb.append(i == 0 ? "" : ";").append(values[i] == null ? "" : values[i]);
        }
        return sb.toString();
    }

    public synchronized String getSysInfoCompletion() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; values != null && i < values.length; i++) {
            sb.append(TextUtils.isEmpty(values[i]) ? '0' : '1');
        }
        return sb.toString();
    }

    public synchronized String getAbnormalType() {
        if (values == null) {
            return "2";
        }
        return getDetailError().isEmpty() ? "0" : "1";
    }

    public synchronized String getDetailError() {
        if (values == null) {
            return "not initialised";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (TextUtils.isEmpty(values[i])) {
                sb.append(sb.length() == 0 ? "missing: " : ",").append(NAMES[i]);
            }
        }
        return sb.toString();
    }
}
