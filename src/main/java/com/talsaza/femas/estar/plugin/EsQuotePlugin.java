/*
 * Serves the quote detail screen. Action 1001 subscribes the five-level depth of one contract
 * through FiveLockCallback, and action 1002 or destroy drops all quote subscriptions. Each depth
 * update arrives through invokeFiveLock as a two-row QuoteField array, buy row first and sell row
 * second. It is converted into exactly five EsQuoteField levels and sent as JSON.
 */
package com.talsaza.femas.estar.plugin;

import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.estar.api.FemasEstarApi;
import com.talsaza.femas.estar.bean.EsQuoteField;
import com.talsaza.femas.estar.util.AppLogger;
import com.zenbenia.data.common.bean.Contract;
import com.zenbenia.data.quote.bean.QuoteField;

import java.math.BigInteger;

import org.json.JSONObject;
import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;

/**
 * 详情行情实现类
 */

public class EsQuotePlugin implements INativePlugin {
    private static final String TAG = "EsQuotePlugin";

    private void onFiveLockUpdate(PluginContext context, byte event, Contract contract,
                                  Object payload) {
        // Any other payload type makes the cast throw.
        QuoteField[][] fiveLockDatas = (QuoteField[][]) payload;
        // The payload needs both rows and at least five buy entries. A shorter sell row is
        // allowed. For example, a buy row of four entries is dropped with no callback.
        if (fiveLockDatas == null || fiveLockDatas.length < 2 || fiveLockDatas[0].length < 5) {
            return;
        }
        context.callback(true, FmGsonUtil.toJson(buildQuoteFields(fiveLockDatas)));
    }

    /**
     * 构造五档行情
     * @param fieldDatas [0]买盘，[1]卖盘，各含价格和数量
     * @return 五档行情
     */
    private EsQuoteField[] buildQuoteFields(QuoteField[][] fieldDatas) {
        EsQuoteField[] quoteFields = new EsQuoteField[5];
        // Exactly five levels are always built, and buy or sell entries beyond the fifth are
        // ignored.
        for (int i = 0; i < 5; i++) {
            QuoteField buyField = fieldDatas[0][i];
            QuoteField sellField = i < fieldDatas[1].length ? fieldDatas[1][i] : null;
            // Missing levels are sent as price 0 and quantity 0. If only three buy entries are
            // filled, levels 4 and 5 on the buy side are zeros; a shorter sell array counts the
            // same.
            double buyPrice = buyField != null ? buyField.getPrice() : 0;
            double sellPrice = sellField != null ? sellField.getPrice() : 0;
            BigInteger buyQty = buyField != null ? buyField.getQty() : BigInteger.ZERO;
            BigInteger sellQty = sellField != null ? sellField.getQty() : BigInteger.ZERO;
            quoteFields[i] = new EsQuoteField(buyPrice, sellPrice, buyQty, sellQty);
        }
        return quoteFields;
    }

    public static void invokeFiveLock(EsQuotePlugin plugin, PluginContext context, byte event,
                                      Contract contract, Object payload) {
        plugin.onFiveLockUpdate(context, event, contract, payload);
    }

    @Override
    public void destroy() {
        FemasEstarApi.getInstance().unSubAllQuote();
        AppLogger.log(TAG, "destroy.");
    }

    @Override
    public void execute(PluginContext context, String actionType, String data) {
        AppLogger.log(TAG, "execute: " + actionType);
        // 接口未初始化直接退出
        if (!FemasEstarApi.getInstance().isEsApiInit()) {
            // When the API is not initialized, no callback is made.
            return;
        }
        switch (actionType) {
            case "1001":
                FiveLockCallback fiveLockCallback = new FiveLockCallback(this, context);
                JSONObject param = FmGsonUtil.fromJson(data);
                String contractCode = param.optString("contractCode");
                String plateNo = param.optString("plateNo");
                // The plate number from the request is passed along with the contract code.
                FemasEstarApi.getInstance().subFiveLock(contractCode, plateNo, fiveLockCallback);
                break;
            case "1002":
                // Unsubscribes from all quotes, not just the five-level depth.
                FemasEstarApi.getInstance().unSubAllQuote();
                break;
            default:
                break;
        }
    }
}
