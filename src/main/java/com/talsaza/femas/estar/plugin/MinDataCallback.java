/*
 * Forwards each push to EsContractPlugin.invokeMinData with the plugin, the timeBucket value fixed
 * at construction and the context, so one callback serves one minute-data request; a permission
 * refusal calls the context back with false and a no-permission text.
 */
package com.talsaza.femas.estar.plugin;

import com.talsaza.femas.estar.interfaces.EsQuoteCallback;
import com.zenbenia.data.common.bean.Contract;

import org.syvarel.hybridx.plugin.PluginContext;

/**
 * 分时数据回调(当日及更早几日)，交给 EsContractPlugin，pointNum 为交易时段数量
 */
public class MinDataCallback implements EsQuoteCallback {

    private final EsContractPlugin plugin;
    private final int timeBucket;
    private final PluginContext context;

    public MinDataCallback(EsContractPlugin plugin, int timeBucket, PluginContext context) {
        this.plugin = plugin;
        this.timeBucket = timeBucket;
        this.context = context;
    }

    @Override
    public void callBackData(byte event, Contract contract, Object payload) {
        EsContractPlugin.invokeMinData(plugin, timeBucket, context, event, contract, payload);
    }

    @Override
    public void callbackNoPermission() {
        context.callback(false, "无该合约行情权限");
    }
}
