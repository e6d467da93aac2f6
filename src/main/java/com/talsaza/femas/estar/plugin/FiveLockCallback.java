/*
 * Adapts a quote callback to one plugin call: every data push, with its event byte, contract and
 * payload, goes to EsQuotePlugin.invokeFiveLock together with the stored plugin and context, while
 * a permission refusal fails the context directly.
 */
package com.talsaza.femas.estar.plugin;

import com.talsaza.femas.estar.interfaces.EsQuoteCallback;
import com.zenbenia.data.common.bean.Contract;

import org.syvarel.hybridx.plugin.PluginContext;

/**
 * 五档行情回调，交给 EsQuotePlugin
 */
public class FiveLockCallback implements EsQuoteCallback {

    private final EsQuotePlugin plugin;
    private final PluginContext context;

    public FiveLockCallback(EsQuotePlugin plugin, PluginContext context) {
        this.plugin = plugin;
        this.context = context;
    }

    @Override
    public void callBackData(byte event, Contract contract, Object payload) {
        EsQuotePlugin.invokeFiveLock(plugin, context, event, contract, payload);
    }

    @Override
    public void callbackNoPermission() {
        context.callback(false, "无该合约行情权限");
    }
}
