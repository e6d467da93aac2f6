/*
 * Gathers values from Build, Settings.Secure and the telephony, connectivity and Wi-Fi services
 * into one "KEY=value|KEY=value" string. A single lazily built instance holds the application
 * context. Missing values become empty, and a RuntimeException gives code -1 with its message.
 */
package com.apexsoft.deviceinfo.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Stand-in for the ApexSoft device-info SDK (an outside SDK no registry serves). It collects the real device's model,
 * OS, ids and network through Android APIs and reports them in its own plain form, "KEY=value" pairs joined by "|".
 * It seals nothing, so its key version is "0".
 */
public class DeviceInfo {
    public static final String KEY_VERSION = "0";
    @SuppressLint("StaticFieldLeak")
    private static DeviceInfo instance;
    private final Context context;

    private DeviceInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DeviceInfo getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfo(context);
        }
        return instance;
    }

    /** type and mode choose the SDK's sealed forms; the stand-in has only its plain one. Code -1 when collecting fails. */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public DeviceResult getInfo(int type, int mode) {
        try {
            StringBuilder sb = new StringBuilder();
            put(sb, "MODEL", Build.MODEL);
            put(sb, "BRAND", Build.BRAND);
            put(sb, "OS", "Android " + Build.VERSION.RELEASE);
            put(sb, "SDK", String.valueOf(Build.VERSION.SDK_INT));
            put(sb, "ANDROID_ID", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            put(sb, "OPERATOR", tm == null ? null : tm.getSimOperator());
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo net = cm == null ? null : cm.getActiveNetworkInfo();
            put(sb, "NET", net == null ? "NONE" : net.getTypeName());
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifi = wm == null ? null : wm.getConnectionInfo();
            put(sb, "BSSID", wifi == null ? null : wifi.getBSSID());
            return new DeviceResult(0, sb.toString(), KEY_VERSION);
        } catch (RuntimeException e) {
            return new DeviceResult(-1, String.valueOf(e.getMessage()), KEY_VERSION);
        }
    }

    private static void put(StringBuilder sb, String key, String value) {
        sb.append(sb.length() == 0 ? "" : "|").append(key).append('=').append(value == null ? "" : value);
    }
}
