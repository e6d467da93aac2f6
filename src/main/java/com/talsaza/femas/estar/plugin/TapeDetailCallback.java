/*
 * Hands each trade-detail push to EsContractPlugin.invokeDetailList with the plugin and context
 * kept from construction; a contract without market data permission is answered by calling the
 * context back with false and a no-permission message instead.
 */
package com.talsaza.femas.estar.plugin;

import com.talsaza.femas.estar.interfaces.EsQuoteCallback;
import com.zenbenia.data.common.bean.Contract;

import org.syvarel.hybridx.plugin.PluginContext;

/**
 * 成交明细回调，交给 EsContractPlugin
 */
public class TapeDetailCallback implements EsQuoteCallback {

    private final EsContractPlugin plugin;
    private final PluginContext context;

    public TapeDetailCallback(EsContractPlugin plugin, PluginContext context) {
        this.plugin = plugin;
        this.context = context;
    }

    @Override
    public void callBackData(byte event, Contract contract, Object payload) {
        EsContractPlugin.invokeDetailList(plugin, context, event, contract, payload);
    }

    @Override
    public void callbackNoPermission() {
        context.callback(false, "无该合约行情权限");
    }
}
