/*
 * Collects a device-information string through one of several collector libraries, chosen by an
 * alias id, and delivers it with the device's IP and MAC to a listener as a DeepSupervise.
 * getDeepInfo first checks the combined phone and location/network permissions; if any is missing,
 * it reports "noPermissions" to the listener, asks the activity for them and collects nothing.
 * Every collector path ends in callBackDeepInfo, which resolves IP and MAC, fills the
 * DeepSupervise, calls the listener and records a "getMacAddress" event. The listener lives in a
 * field, so a second getDeepInfo on the same instance redirects callbacks that are still pending.
 */
package com.talsaza.femas.deep.api;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.apexsoft.deviceinfo.library.DeviceInfo;
import com.apexsoft.deviceinfo.library.DeviceResult;
import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.deep.R;
import com.talsaza.femas.deep.bean.DeepSupervise;
import com.talsaza.femas.deep.util.IPUtil;
import com.talsaza.femas.deep.util.MacUtil;
import com.wellebex.base.HsSysInfoUtils;
import com.sfit.ctp.info.DeviceInfoManager;

import java.util.Arrays;
import java.util.HashMap;

import org.syvarel.deepsupervise.UserApi;
import org.syvarel.hybridx.util.DeviceUtil;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * DeepSupervise 接口
 */
public class FemasDeepApi {
    private static final String TAG = "FemasDeepApi";
    /**
     * 所有权限都授予
     */
    public static final byte HAS_ALL_PERMISSIONS = 0;
    /**
     * 没有手机相关权限
     */
    public static final byte NO_PHONE_PERMISSIONS = 0x01;
    /**
     * 没有定位相关权限
     */
    public static final byte NO_LOCATION_PERMISSIONS = 0x02;
    /**
     * 所有权限都没授予
     */
    public static final byte NO_ALL_PERMISSIONS = 0x03;
    /**
     * Used for permission checks, IP and MAC lookup and event recording; the collector helpers
     * also receive it as an argument.
     */
    private final Context context;
    /**
     * Set by getDeepInfo and read when a result arrives; when it is null, results are still logged
     * and recorded but not delivered.
     */
    private IFmDeepListener listener;

    /**
     * The plugin passes the application context here, so the instance does not hold an activity.
     */
    public FemasDeepApi(Context context) {
        this.context = context;
    }

    /**
     * 请求权限
     *
     * @param activity 上下文
     */
    private void requestPermissionsFromActivity(Activity activity, String[] permissions) {
        // Request code 112 identifies this request in the activity's permission-result callback,
        // and the rationale text comes from the resource string.
        EasyPermissions.requestPermissions(activity
                , activity.getString(R.string.rationale_perm)
                , 112
                , permissions);
    }

    /**
     * Runs synchronously on the calling thread; the result string, key version and code from
     * DeviceResult go straight to callBackDeepInfo.
     */
    private void collectApexSoftInfo(Context context) {
        DeviceResult deviceResult = DeviceInfo.getInstance(context).getInfo(0, 0);
        callBackDeepInfo(deviceResult.getResult(), deviceResult.getRsaVersion(), deviceResult.getCode());
        Log.d(TAG, "ApexSoft");
    }

    /**
     * Shared end point of all collectors: it resolves IP and MAC on whatever thread the collector
     * called from, delivers success to the listener, then records the MAC lookup trace.
     */
    private void callBackDeepInfo(String result, String rsaVersion, int code) {
        HashMap<String, Object> macParam = new HashMap<>();
        String ip = IPUtil.getIPAddress(context);
        String mac = MacUtil.getMacAddress(context, ip, macParam);
        // MacUtil returns "" when all five of its steps fail, and only then is DeviceUtil's lookup
        // used.
        if (TextUtils.isEmpty(mac)) {
            mac = DeviceUtil.getMacAddress(context);
        }
        DeepSupervise deepSupervise = new DeepSupervise(ip, mac, result);
        deepSupervise.setKeyVersion(rsaVersion);
        deepSupervise.setCode(code);
        if (listener != null) {
            listener.callBack(true, null, deepSupervise);
        }
        // MacUtil has already written one entry per step it tried into macParam; the IP and the
        // final MAC are added so the recorded event shows both the trace and the chosen answer.
        macParam.put("ip", ip);
        macParam.put("getMacAddress", mac);
        FemasBaseApi.getInstance().recordEvent(context, "getMacAddress", macParam);
        Log.d(TAG, "callBackDeepInfo: " + FmGsonUtil.toJson(deepSupervise));
    }

    /**
     * 是否拥有所有权限
     *
     * @return 是否拥有权限
     */
    private boolean hasPermissions(String[] permissions) {
        // True only when every permission in the array is granted, so a single missing one fails
        // the whole group.
        return EasyPermissions.hasPermissions(context, permissions);
    }

    /**
     * Asynchronous: the result arrives in onCompleted, whose int argument is ignored, and
     * onPrepared does nothing.
     */
    private void collectUserApiInfo(Context context) {
        UserApi userApi = UserApi.getInstance(context);
        userApi.cffexit_staticGetSystemInfo(true, new UserApi.Listener() {
            @Override
            public void onCompleted(int i, String info) {
                // This collector supplies no key version, so null and code -1 are passed, the same
                // as the CollectInfoTask path.
                callBackDeepInfo(info, null, -1);
                Log.d(TAG, "Femas / isProduct:" + true);
            }

            @Override
            public void onPrepared(int i, String s) {
            }
        });
    }

    /**
     * Concatenates the phone array first, then the four location and network permissions, giving
     * five entries in total.
     */
    private String[] getAllPermissions() {
        String[] phonePermissions = getPhonePermissions();
        String[] locationAndNetworkPermissions = getLocationAndNetworkPermissions();
        int phonePermLen = phonePermissions.length;
        int locationPermLen = locationAndNetworkPermissions.length;
        String[] perms = Arrays.copyOf(phonePermissions, phonePermLen + locationPermLen);
        System.arraycopy(locationAndNetworkPermissions, 0, perms, phonePermLen, locationPermLen);
        return perms;
    }

    /**
     * DeepSupervise 相关权限
     *
     * @return 权限数组
     */
    private String[] getLocationAndNetworkPermissions() {
        return new String[]{Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    /**
     * 获取手机相关权限数组
     *
     * @return 权限数组
     */
    private String[] getPhonePermissions() {
        // Holds exactly one entry: READ_PHONE_NUMBERS on API 30 (R) and above, READ_PHONE_STATE
        // below it.
        return new String[]{Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
                Manifest.permission.READ_PHONE_NUMBERS : Manifest.permission.READ_PHONE_STATE};
    }

    /**
     * Runs synchronously; init is called with the context before any of the getters are read.
     */
    private void collectUfxInfo() {
        HsSysInfoUtils.getInstance().init(context);
        String result = HsSysInfoUtils.getInstance().getSysInfo();
        String rsaVersion = HsSysInfoUtils.getInstance().getSysInfoCompletion();
        // The abnormal type arrives as a string; a non-numeric value makes parseInt throw
        // NumberFormatException, which is not caught here, so no callback is made.
        int code = Integer.parseInt(HsSysInfoUtils.getInstance().getAbnormalType());
        // A positive code only adds a detail log; the result is still delivered as a success with
        // that code.
        if (code > 0) {
            String detailError = HsSysInfoUtils.getInstance().getDetailError();
            Log.d(TAG, "getUfxInfo: " + detailError);
        }

        callBackDeepInfo(result, rsaVersion, code);
        Log.d(TAG, "UFX");
    }

    /**
     * 检查权限是否全部授予
     *
     * @return 检查结果
     * 0：授予所有权限
     * 1: 没有手机相关权限
     * 2: 没有定位相关权限
     * 3: 所有权限都没授予
     */
    public byte checkPermissions() {
        // Unlike getDeepInfo, the two groups are checked separately, and the results act as bit
        // flags: phone missing 0x01, location missing 0x02, both 0x03.
        String[] phonePermissions = getPhonePermissions();
        String[] locationAndNetworkPermissions = getLocationAndNetworkPermissions();
        boolean hasPhonePermissions = hasPermissions(phonePermissions);
        boolean hasLocationPermissions = hasPermissions(locationAndNetworkPermissions);

        //判断是否授予所有必要权限, 没有则收集数据失败
        if (!hasPhonePermissions && !hasLocationPermissions) {
            return NO_ALL_PERMISSIONS;
        } else if (!hasPhonePermissions) {
            return NO_PHONE_PERMISSIONS;
        } else if (!hasLocationPermissions) {
            return NO_LOCATION_PERMISSIONS;
        } else {
            return HAS_ALL_PERMISSIONS;
        }
    }

    /**
     * 获取深度信息
     *
     * @param activity 上下文
     * @param aliasId  采集方式标识
     * @param listener 回调接口
     */
    public void getDeepInfo(Activity activity, String aliasId, IFmDeepListener listener) {
        // Stored before the permission check so that the "noPermissions" failure also reaches this
        // listener.
        this.listener = listener;
        String[] permissions = getAllPermissions();
        // When permissions are missing, the listener gets failure first, then the system request
        // is started, and collection stops without waiting for the user's answer.
        if (!hasPermissions(permissions)) {
            if (this.listener != null) {
                this.listener.callBack(false, "noPermissions", null);
            }
            // 没有必要权限, 不采集任何信息
            requestPermissionsFromActivity(activity, permissions);
            return;
        }
        // Dispatch by alias: "432" or "411" use DeviceInfo, "111" uses UserApi, "311", "312" or
        // "ufx" in any case use HsSysInfoUtils, and anything else, including null (e.g.
        // "432".equals(null) is false), runs CollectInfoTask.
        if ("432".equals(aliasId) || "411".equals(aliasId)) {
            collectApexSoftInfo(context);
        } else if ("111".equals(aliasId)) {
            collectUserApiInfo(context);
        } else if ("311".equals(aliasId) || "312".equals(aliasId) || "ufx".equalsIgnoreCase(aliasId)) {
            collectUfxInfo();
        } else {
            new CollectInfoTask().execute();
        }
    }

    /**
     * Asks for all five permissions without checking which are already granted.
     */
    public void requestPermissions(Activity activity) {
        String[] permissions = getAllPermissions();
        requestPermissionsFromActivity(activity, permissions);
    }

    /**
     * The inner task keeps its FemasDeepApi, and through it the listener, reachable until it
     * finishes, which the lint suppression accepts.
     */
    @SuppressLint("StaticFieldLeak")
    private class CollectInfoTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            // Runs off the main thread; NO_WRAP keeps the Base64 text on a single line without
            // line breaks.
            byte[] ctpInfo = DeviceInfoManager.p(context);
            return Base64.encodeToString(ctpInfo, Base64.NO_WRAP);
        }

        @Override
        protected void onPostExecute(String encodedInfo) {
            // Runs on the main thread, so the IP and MAC lookup and the listener call happen
            // there.
            callBackDeepInfo(encodedInfo, null, -1);
            Log.d(TAG, "CTP");
        }
    }
}
