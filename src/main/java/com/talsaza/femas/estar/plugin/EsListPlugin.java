/*
 * Serves the quote list screen through action codes: load the plate list, list the contracts of a
 * plate chosen by name, subscribe a list of contracts, unsubscribe, and log in, log out or check
 * the quote login. plateList is filled by action 1001 and searched by action 1002, so 1002 sent
 * before 1001 finds no plate and asks for the contracts of an empty Plate. Pushed quote updates
 * arrive through invokeQuoteUpdate and are throttled per contract with lastQuoteTimes, which
 * actions 1002 and 1004 reset. Every action does nothing until the API reports that it has been
 * initialized.
 */
package com.talsaza.femas.estar.plugin;

import android.text.TextUtils;

import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.estar.api.FemasEstarApi;
import com.talsaza.femas.estar.bean.EsPlate;
import com.talsaza.femas.estar.util.AppLogger;
import com.talsaza.femas.estar.util.EsUtil;
import com.talsaza.femas.estar.util.PriceFormatter;
import com.zenbenia.data.api.event.AbstractAPIEvent;
import com.zenbenia.data.api.event.QuoteEvent;
import com.zenbenia.data.common.bean.Contract;
import com.zenbenia.data.quote.bean.Plate;
import com.zenbenia.data.quote.bean.QuoteBetData;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;

/**
 * zenbenia 行情列表实现类
 */

public class EsListPlugin implements INativePlugin {
    private static final String TAG = "EsListPlugin";

    /**
     * Maps each contract number to the time, in milliseconds, of its last update sent to the page.
     */
    private final Map<String, Long> lastQuoteTimes = new HashMap<>();
    /**
     * Starts empty and is replaced as a whole by action 1001.
     */
    private List<EsPlate> plateList = new ArrayList<>();

    private static void callbackResult(PluginContext context, byte event, Contract contract,
                                       Object payload) {
        // payload must be a QuoteEvent or the cast throws. Server error code 0 means success, and
        // any other code reports the server text or a default message.
        AbstractAPIEvent result = (QuoteEvent) payload;
        if (result.getSrvErrorCode() == 0) {
            context.callback(true, "操作成功");
        } else {
            String text = result.getSrvErrorText();
            context.callback(false, TextUtils.isEmpty(text) ? "操作失败，请稍后再试" : text);
        }
    }

    private void onQuoteUpdate(PluginContext context, byte event, Contract contract,
                               Object payload) {
        // 行情刷新较为频繁，500毫秒内重复更新的合约不再回调
        Long lastQuoteTime = lastQuoteTimes.get(contract.getContractNo());
        long now = System.currentTimeMillis();
        // For example, if the last update was sent at 1000 and a new one arrives at 1400, it is
        // skipped, while one at 1500 passes because a gap of exactly 500 is not below the limit.
        // Skipped updates do not move the window.
        if (lastQuoteTime != null && lastQuoteTime > 0 && (now - lastQuoteTime) < 500) {
            return;
        }
        // The payload must be a QuoteBetData, or the cast throws.
        QuoteBetData data = (QuoteBetData) payload;
        Map<String, Object> fields = new HashMap<>(10);
        short priceTick = contract.getCommodity().getPricePrec();
        fields.put("contractNo", contract.getContractNo());
        fields.put("preSettlePrice",
                PriceFormatter.formatPriceText(data.getPreSettlePrice() + "", priceTick));
        fields.put("lastPrice",
                PriceFormatter.formatPriceText(data.getLastPrice() + "", priceTick));
        // Position and OpenInterest both carry the same position value.
        fields.put("Position", data.getPosition());
        // The percentage string is sent without its % sign.
        fields.put("fluctuation", data.getPriceChangePercentageString().replace("%", ""));
        fields.put("upLimit", data.getPriceChangeString());
        fields.put("DayPositionOnChange", data.getAddPositionQty());
        fields.put("OpenInterest", data.getPosition());
        fields.put("TradeVolume", data.getTotalQty());
        fields.put("priceTick", (int) priceTick);
        String json = FmGsonUtil.toJson(fields);
        if (context != null) {
            context.callback(true, json);
        }
        // The time is recorded even when context is null, so the throttle window still starts.
        lastQuoteTimes.put(contract.getContractNo(), now);
    }

    public static void invokeResult(PluginContext context, byte event, Contract contract,
                                    Object payload) {
        callbackResult(context, event, contract, payload);
    }

    public static void invokeQuoteUpdate(EsListPlugin plugin, PluginContext context, byte event,
                                         Contract contract, Object payload) {
        plugin.onQuoteUpdate(context, event, contract, payload);
    }

    @Override
    public void destroy() {
        FemasEstarApi.getInstance().unSubAllQuote();
        AppLogger.log(TAG, "EsListPlugin destroy.");
    }

    @Override
    public void execute(PluginContext context, String actionType, String data) {
        // 登录参数含密码，不写入日志
        AppLogger.log(TAG, "execute: " + actionType + " / "
                + ("1005".equals(actionType) ? "***" : data));
        // 接口未初始化直接退出
        if (!FemasEstarApi.getInstance().isEsApiInit()) {
            // When the API is not initialized, no callback is made for any action.
            return;
        }
        switch (actionType) {
            case "1001":
                // 初始化获取板块
                plateList = EsUtil.getInitPlateList();
                context.callback(true, FmGsonUtil.toJson(plateList));
                AppLogger.log(TAG, "plateList: " + FmGsonUtil.toJson(plateList));
                break;
            case "1002":
                // 根据传入的板块名获取板块的plateNo
                Plate lastPlate = new Plate();
                for (EsPlate plate : plateList) {
                    // For this action data is the raw plate name, not JSON. If no name matches,
                    // lastPlate stays a new Plate with none of its fields set.
                    if (data.equals(plate.getPlateName())) {
                        lastPlate.setPlateNo(plate.getPlateNo());
                        lastPlate.setParentPlateNo(plate.getParentPlateNo());
                        lastPlate.setPlateName(plate.getPlateName());
                        break;
                    }
                }
                // 根据板块获取合约列表
                context.callback(true, FmGsonUtil.toJson(EsUtil.getPlateContracts(lastPlate)));
                // Clearing the times lets the first updates for the new list through without
                // throttling.
                lastQuoteTimes.clear();
                break;
            case "1003":
                // 订阅列表
                List<String> contractNos = FmGsonUtil.fromJson(data,
                        new TypeToken<List<String>>() {
                }.getType());
                FemasEstarApi.getInstance().subPushList(contractNos,
                        new PlateListPushCallback(this, context));
                break;
            case "1004":
                // 取消订阅合约
                FemasEstarApi.getInstance().unSubAllQuote();
                lastQuoteTimes.clear();
                AppLogger.log(TAG, "execute: ACTION_CANCELORDER");
                break;
            case "1005":
                // 行情方登录
                JSONObject loginParam = FmGsonUtil.fromJson(data);
                String userId = loginParam.optString("uid");
                String passwd = loginParam.optString("pwd");
                // The login result is reported later through LoginCallback. Nothing is sent back
                // here.
                LoginCallback loginCallback = new LoginCallback(context);
                FemasEstarApi.getInstance().quoteLogin(userId, passwd, loginCallback);
                break;
            case "1006":
                // 行情方退出
                int ret = FemasEstarApi.getInstance().quoteLogout();
                // A return value of 0 counts as success. Any other value reports failure.
                if (ret != 0) {
                    context.callback(false, "登出失败");
                } else {
                    context.callback(true, "登出成功");
                }
                break;
            case "1007":
                // 判断行情方是否已经登录
                boolean loggedIn = FemasEstarApi.getInstance().isQuoteLogin();
                // Both the success flag and the message carry the login state, so "not logged in"
                // reaches the page as a failed callback.
                context.callback(loggedIn, String.valueOf(loggedIn));
                break;
            default:
                break;
        }
    }
}
