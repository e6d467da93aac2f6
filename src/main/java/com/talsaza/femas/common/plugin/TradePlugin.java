/*
 * Lets the web side start a trading online timer with a duration in minutes, and clears that timer
 * when the plugin is destroyed. Both steps go through the shared FemasBaseApi instance. Only
 * action "1001" is handled, and no result is sent.
 */
package com.talsaza.femas.common.plugin;

import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.util.DebugLog;

import org.syvarel.hybridx.plugin.HybridPlugin;
import org.syvarel.hybridx.plugin.PluginCall;

/**
 * 交易相关插件
 */

public class TradePlugin implements HybridPlugin {
    private static final String tradeLogTag = TradePlugin.class.getSimpleName();

    private void clearOnlineTimer() {
        FemasBaseApi.getInstance().clearTradeOnlineTimer();
    }

    private void setOnlineTimer(String time) {
        try {
            // Converts minutes to milliseconds, so "5" becomes 300000. Non-numeric text throws and
            // is only printed, and no timer call is made.
            int duration = Integer.parseInt(time) * 60 * 1000;
            FemasBaseApi.getInstance().setTradeOnlineTimer(duration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void destroy() {
        // 清除定时器
        clearOnlineTimer();
        DebugLog.log(tradeLogTag, "destroy.");
    }

    @Override
    public void execute(PluginCall cb, String name, String param) {
        DebugLog.log(tradeLogTag, "execute: " + name);
        if ("1001".equals(name)) {
            setOnlineTimer(param);
        }
    }
}
