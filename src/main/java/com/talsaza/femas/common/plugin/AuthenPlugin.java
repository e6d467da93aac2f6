/*
 * Bridges two numbered web-side actions to native authentication helpers and replies once through
 * the PluginCall, always with success true. Action "1001" encrypts the parameter after appending a
 * fixed suffix; action "1003" reads company and date from a JSON parameter and returns the device
 * id together with a license string. Unknown action names get no reply.
 */
package com.talsaza.femas.common.plugin;

import com.talsaza.femas.authen.UserApi;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmStringUtil;
import com.talsaza.femas.common.util.DebugLog;

import org.json.JSONObject;
import org.syvarel.hybridx.plugin.HybridPlugin;
import org.syvarel.hybridx.plugin.PluginCall;

/**
 * 认证插件
 */

public class AuthenPlugin implements HybridPlugin {
    private static final String authenLogTag = AuthenPlugin.class.getSimpleName();

    @Override
    public void destroy() {

    }

    @Override
    public void execute(PluginCall cb, String name, String param) {
        // Starts empty so that a failed encryption still produces a reply, just with an empty
        // string.
        String logData = "";
        DebugLog.log(authenLogTag, "execute: " + name);
        switch (name) {
            case "1001": {
                try {
                    logData = com.zenbenia.data.util.EncryptUtil.encryptLog(param + "abc123##");
                } catch (Exception e) {
                    DebugLog.log(authenLogTag, "execute: " + e.getMessage());
                }
                cb.sendResult(true, FmStringUtil.isNullOrEmpty(logData) ? "" : logData);
            }
            break;
            case "1003": {
                // Missing company or date keys become empty strings through optString instead of
                // throwing.
                JSONObject json = FmGsonUtil.fromJson(param);
                String company = json.optString("company");
                String date = json.optString("date");
                String license = UserApi.getInstance(cb.getActivity()).encryptMarketData(company, date);
                // The reply is JSON text with the keys deviceId and license, built by string
                // concatenation.
                String sb = "{\"deviceId\":\"" + UserApi.getInstance(cb.getActivity()).getDeviceId() + "\",\"license\":"
                        + "\"" + license + "\"}";
                cb.sendResult(true, sb);
            }
            break;
        }
    }
}
