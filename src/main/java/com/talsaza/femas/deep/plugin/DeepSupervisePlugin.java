/*
 * Routes actions from a hybrid web container to FemasDeepApi and MacUtil, answering through
 * PluginCall.sendResult. Actions "1001" to "1003" return the MAC, return the permission state or
 * start a permission request; any other action treats args as the alias id and collects device
 * information. Each action builds a fresh FemasDeepApi over the application context, so no state
 * survives between calls.
 */
package com.talsaza.femas.deep.plugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.talsaza.femas.deep.api.FemasDeepApi;
import com.talsaza.femas.deep.bean.DeepSupervise;
import com.talsaza.femas.deep.util.IPUtil;
import com.talsaza.femas.deep.util.MacUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.syvarel.hybridx.plugin.HybridPlugin;
import org.syvarel.hybridx.plugin.PluginCall;

/**
 * 提供获取设备信息、Mac地址、检查权限、申请权限接口。
 */
public class DeepSupervisePlugin implements HybridPlugin {

    private static final String TAG = "DeepSupervisePlugin";

    /**
     * The lambda adapts the listener to sendDeepResult, so a missing permission produces one
     * failure result and a completed collection produces one success result.
     */
    private void getDeepInfoForPlugin(PluginCall hybrid, String aliasId) {
        Activity activity = hybrid.getActivity();
        Context context = activity.getApplicationContext();
        FemasDeepApi deepApi = new FemasDeepApi(context);
        deepApi.getDeepInfo(hybrid.getActivity(), aliasId, (isSuccess, errorCode, deepSupervise) -> sendDeepResult(hybrid, isSuccess, errorCode, deepSupervise));
    }

    /**
     * On success the whole DeepSupervise is serialized to JSON with a default Gson; on failure
     * only the error string, such as "noPermissions", is sent.
     */
    private static void sendDeepResult(PluginCall hybrid, boolean isSuccess, String errorCode, DeepSupervise deepSupervise) {
        if (isSuccess) {
            Gson gson = new GsonBuilder().create();
            hybrid.sendResult(true, gson.toJson(deepSupervise));
        } else {
            hybrid.sendResult(false, errorCode);
        }
    }

    @Override
    public void execute(PluginCall hybrid, String action, String args) {
        // action must not be null, since a switch on a null String throws NullPointerException.
        switch (action) {
            case "1001": {
                Activity activity = hybrid.getActivity();
                Context context = activity.getApplicationContext();
                String ip = IPUtil.getIPAddress(context);
                // The two-argument lookup returns "" when no source gives a valid MAC, and that
                // empty string is still sent with success true.
                String mac = MacUtil.getMacAddress(context, ip);
                hybrid.sendResult(true, mac);
                break;
            }
            case "1002": {
                Activity activity = hybrid.getActivity();
                Context context = activity.getApplicationContext();
                FemasDeepApi deepApi = new FemasDeepApi(context);
                byte checkPermissionResult = deepApi.checkPermissions();
                // Success is true only for 0; the payload is the code as decimal text, e.g. "3"
                // when both permission groups are missing.
                hybrid.sendResult(checkPermissionResult == FemasDeepApi.HAS_ALL_PERMISSIONS, String.valueOf(checkPermissionResult));
                break;
            }
            case "1003": {
                Activity activity = hybrid.getActivity();
                Context context = activity.getApplicationContext();
                FemasDeepApi deepApi = new FemasDeepApi(context);
                // No result is sent for this action; the user's answer reaches only the activity's
                // permission callback.
                deepApi.requestPermissions(hybrid.getActivity());
                break;
            }
            default: {
                // args is passed on as the alias id, so an unknown or null alias falls through to
                // the CollectInfoTask path.
                getDeepInfoForPlugin(hybrid, args);
            }
        }
    }

    @Override
    public void destroy() {
        // Holds no resources, so destroy only logs.
        Log.d(TAG, "destroy.");
    }
}
