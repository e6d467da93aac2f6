/*
 * p reads eight values in a fixed order, with the screen as widthxheight pixels and a missing
 * network as NONE. It joins them with "@", writing nulls as empty.
 */
package com.sfit.ctp.info;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the CTP device-info collector (an outside SDK no registry serves). p collects the real device's OS,
 * model, ids, screen and network through Android APIs and reports them in its own plain form: the values joined by
 * "@" in a fixed order, as UTF-8 bytes.
 */
public class DeviceInfoManager {

    @SuppressLint("HardwareIds")
    public static byte[] p(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm == null ? null : cm.getActiveNetworkInfo();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        String[] values = {
                "Android", Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL,
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
                dm.widthPixels + "x" + dm.heightPixels,
                net == null ? "NONE" : net.getTypeName(),
                tm == null ? null : tm.getNetworkOperatorName()};
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            sb.append(sb.length() == 0 ? "" : "@").append(value == null ? "" : value);
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }
}
