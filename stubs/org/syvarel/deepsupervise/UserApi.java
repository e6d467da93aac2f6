package org.syvarel.deepsupervise;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

/**
 * Stand-in for the deep-supervise system-info SDK (an outside SDK no registry serves). cffexit_staticGetSystemInfo
 * collects the real device's model, OS, ids and network through Android APIs on its own thread and reports them in
 * its own plain form, a JSON object: onPrepared(field count, field names), then onCompleted(0, the JSON), or
 * onCompleted(-1, the error) when collecting fails.
 */
public class UserApi {
    public interface Listener {
        void onCompleted(int code, String result);

        void onPrepared(int code, String result);
    }

    private static final String[] FIELDS = {"env", "model", "os", "sdk", "androidId", "line1", "operator", "network"};
    @SuppressLint("StaticFieldLeak")
    private static UserApi instance;
    private final Context context;

    private UserApi(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UserApi getInstance(Context context) {
        if (instance == null) {
            instance = new UserApi(context);
        }
        return instance;
    }

    /** isProduct: the production environment (reported as "env"). */
    public void cffexit_staticGetSystemInfo(boolean isProduct, Listener listener) {
        new Thread(() -> {
            listener.onPrepared(FIELDS.length, String.join(",", FIELDS));
            try {
                listener.onCompleted(0, collect(isProduct).toString());
            } catch (Exception e) {
                listener.onCompleted(-1, String.valueOf(e.getMessage()));
            }
        }, "UserApi").start();
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    private JSONObject collect(boolean isProduct) throws Exception {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm == null ? null : cm.getActiveNetworkInfo();
        String line1 = null;
        try {
            line1 = tm == null ? null : tm.getLine1Number();
        } catch (SecurityException ignored) {
        }
        Object[] values = {isProduct ? "prod" : "test", Build.MODEL, "Android " + Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
                line1, tm == null ? null : tm.getNetworkOperatorName(), net == null ? "NONE" : net.getTypeName()};
        JSONObject json = new JSONObject();
        for (int i = 0; i < FIELDS.length; i++) {
            json.put(FIELDS[i], values[i] == null ? "" : values[i]);
        }
        return json;
    }
}
