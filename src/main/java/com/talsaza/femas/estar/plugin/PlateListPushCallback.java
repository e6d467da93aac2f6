/*
 * Sends every list-quote push to EsListPlugin.invokeQuoteUpdate along with the plugin and context
 * given at construction; when the contract's market data is not permitted, the context is called
 * back with false and a no-permission message instead.
 */
package com.talsaza.femas.estar.plugin;

import com.talsaza.femas.estar.interfaces.EsQuoteCallback;
import com.zenbenia.data.common.bean.Contract;

import org.syvarel.hybridx.plugin.PluginContext;

/**
 * 列表行情推送回调，交给 EsListPlugin
 */
public class PlateListPushCallback implements EsQuoteCallback {

    private final EsListPlugin plugin;
    private final PluginContext context;

    public PlateListPushCallback(EsListPlugin plugin, PluginContext context) {
        this.plugin = plugin;
        this.context = context;
    }

    @Override
    public void callBackData(byte event, Contract contract, Object payload) {
        EsListPlugin.invokeQuoteUpdate(plugin, context, event, contract, payload);
    }

    @Override
    public void callbackNoPermission() {
        context.callback(false, "无该合约行情权限");
    }
}
