/*
 * Forwards quote-library pushes for one request to EsContractPlugin.invokeKlineData, passing the
 * plugin and context it was built with along with the event, contract and payload; a missing
 * permission ends the request by calling back false with a no-permission message.
 */
package com.talsaza.femas.estar.plugin;

import com.talsaza.femas.estar.interfaces.EsQuoteCallback;
import com.zenbenia.data.common.bean.Contract;

import org.syvarel.hybridx.plugin.PluginContext;

/**
 * K线数据回调，交给 EsContractPlugin
 */
public class KlineDataCallback implements EsQuoteCallback {

    private final EsContractPlugin plugin;
    private final PluginContext context;

    public KlineDataCallback(EsContractPlugin plugin, PluginContext context) {
        this.plugin = plugin;
        this.context = context;
    }

    @Override
    public void callBackData(byte event, Contract contract, Object payload) {
        EsContractPlugin.invokeKlineData(plugin, context, event, contract, payload);
    }

    @Override
    public void callbackNoPermission() {
        context.callback(false, "无该合约行情权限");
    }
}
