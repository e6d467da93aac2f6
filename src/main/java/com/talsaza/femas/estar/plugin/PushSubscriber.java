/*
 * Passes each live-quote push to EsContractPlugin.invokeQuoteBet together with the stored plugin
 * and context, so one instance belongs to one request; when permission is missing it fails that
 * request through context.callback with false and a no-permission message.
 */
package com.talsaza.femas.estar.plugin;

import com.talsaza.femas.estar.interfaces.EsQuoteCallback;
import com.zenbenia.data.common.bean.Contract;

import org.syvarel.hybridx.plugin.PluginContext;

/**
 * 合约即时行情回调，交给 EsContractPlugin
 */
public class PushSubscriber implements EsQuoteCallback {

    private final EsContractPlugin plugin;
    private final PluginContext context;

    public PushSubscriber(EsContractPlugin plugin, PluginContext context) {
        this.plugin = plugin;
        this.context = context;
    }

    @Override
    public void callBackData(byte event, Contract contract, Object payload) {
        EsContractPlugin.invokeQuoteBet(plugin, context, event, contract, payload);
    }

    @Override
    public void callbackNoPermission() {
        context.callback(false, "无该合约行情权限");
    }
}
