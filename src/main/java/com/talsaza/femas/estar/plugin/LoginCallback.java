/*
 * Routes pushes to the static EsListPlugin.invokeResult with only the stored context, since no
 * plugin instance is kept; a missing permission is reported by calling the context back with false
 * and a no-permission message.
 */
package com.talsaza.femas.estar.plugin;

import com.talsaza.femas.estar.interfaces.EsQuoteCallback;
import com.zenbenia.data.common.bean.Contract;

import org.syvarel.hybridx.plugin.PluginContext;

/**
 * 行情登录结果回调，交给 EsListPlugin
 */
public class LoginCallback implements EsQuoteCallback {

    private final PluginContext context;

    public LoginCallback(PluginContext context) {
        this.context = context;
    }

    @Override
    public void callBackData(byte event, Contract contract, Object payload) {
        EsListPlugin.invokeResult(context, event, contract, payload);
    }

    @Override
    public void callbackNoPermission() {
        context.callback(false, "无该合约行情权限");
    }
}
