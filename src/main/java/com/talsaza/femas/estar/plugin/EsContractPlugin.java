/*
 * Handles action codes for one contract screen: execute parses the request JSON and starts a push
 * subscription or a K-line, tape-detail or minute-data query on the shared FemasEstarApi
 * singleton, passing a callback object that holds this plugin and the PluginContext. The public
 * static invoke methods let other classes reach the private handlers, which cast the untyped
 * payload and turn it into EsContractBean or EsChartBean lists. Prices are formatted with the
 * commodity's price precision, and the result goes back as JSON through context.callback(true,
 * ...). The plugin keeps no state between calls apart from its log tag.
 */
package com.talsaza.femas.estar.plugin;

import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmStringUtil;
import com.talsaza.femas.estar.api.FemasEstarApi;
import com.talsaza.femas.estar.bean.EsChartBean;
import com.talsaza.femas.estar.bean.EsContractBean;
import com.talsaza.femas.estar.util.AppLogger;
import com.talsaza.femas.estar.util.EsUtil;
import com.talsaza.femas.estar.util.PriceFormatter;
import com.zenbenia.data.api.EsDataApi;
import com.zenbenia.data.common.bean.Commodity;
import com.zenbenia.data.common.bean.Contract;
import com.zenbenia.data.quote.bean.HisDetailData;
import com.zenbenia.data.quote.bean.HisQuoteData;
import com.zenbenia.data.quote.bean.QuoteBetData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;

/**
 * zenbenia 合约实现类
 */

public class EsContractPlugin implements INativePlugin {
    private static final String TAG = "EsContractPlugin";


    /**
     * 构造合约Bean
     * @param contract 合约
     * @param bet 交易合约行情
     */
    private EsContractBean buildContractBean(Contract contract, QuoteBetData bet) {
        // The commodity's price precision is read once and used for every price field below. A
        // contract with no commodity throws here.
        Commodity commodity = contract.getCommodity();
        short priceTick = commodity.getPricePrec();
        String tradingDay = bet.getTradeDay().toString();
        EsContractBean contractBean = new EsContractBean();

        contractBean.setPriceTick(priceTick);
        contractBean.setForeignPriceDeno(commodity.getPriceDeno());
        contractBean.setName(contract.getContractNo());
        // Prices are turned into text by concatenating the number and are then formatted with
        // priceTick. The limit prices and change fields further down come from the library's
        // ready-made strings and are not reformatted.
        contractBean.setBidPrice1(PriceFormatter.formatPriceText("" + bet.getBuyPrice(), priceTick));
        contractBean.setAskPrice1(PriceFormatter.formatPriceText("" + bet.getSellPrice(), priceTick));
        contractBean.setPrice(PriceFormatter.formatPriceText("" + bet.getLastPrice(), priceTick));
        contractBean.setOpenInterest(bet.getPosition().toString());
        contractBean.setPriceRise(bet.getPriceChangeString());
        contractBean.setPriceRiseDiff(bet.getPriceChangePercentageString());
        contractBean.setPreOpenInterest(bet.getPrePositionQty().toString());
        contractBean.setOpen(PriceFormatter.formatPriceText("" + bet.getOpenPrice(), priceTick));
        contractBean.setHigh(PriceFormatter.formatPriceText("" + bet.getHighPrice(), priceTick));
        contractBean.setLow(PriceFormatter.formatPriceText("" + bet.getLowPrice(), priceTick));
        contractBean.setPreClose(PriceFormatter.formatPriceText("" + bet.getPreClosingPrice(), priceTick));
        contractBean.setBidVolume1(bet.getBuyQty().toString());
        contractBean.setAskVolume1(bet.getSellQty().toString());
        contractBean.setTradeVolume(bet.getTotalQty().toString());
        contractBean.setUpperLimit(bet.getLimitUpPriceString());
        contractBean.setLowerLimit(bet.getLimitDownPriceString());
        contractBean.setPreSettl(PriceFormatter.formatPriceText("" + bet.getPreSettlePrice(), priceTick));
        contractBean.setBlockVolume(bet.getLastQty().toString());
        // The update time is derived from the trade day value of bet, not from a separate
        // timestamp.
        contractBean.setUpdateTime(EsDataApi.formatTime(tradingDay, 21));

        return contractBean;
    }

    /**
     * 构造多个合约beans
     * @param contract 合约
     * @param detailDatas 详细数据
     */
    private List<EsContractBean> buildDetailBeans(Contract contract,
                                                  List<HisDetailData> detailDatas) {
        List<EsContractBean> contractDetailBeans = new ArrayList<>();
        // A null list throws here. The loop stops one short of the end because each bean pairs an
        // entry with the one after it, so n entries give at most n-1 beans and a single entry
        // gives none. A null entry stops the loop and keeps only the beans already built. For
        // example, with four entries and entry 2 null, position 0 builds a bean and position 1
        // breaks, leaving one bean.
        if (!detailDatas.isEmpty()) {
            for (int position = 0; position < (detailDatas.size() - 1); position++) {
                if (detailDatas.get(position) == null) {
                    break;
                }
                if (detailDatas.get(position + 1) == null) {
                    break;
                }
                String time = detailDatas.get(position).getDateTimeStamp().toString();

                EsContractBean contractDetailBean = new EsContractBean();
                contractDetailBean.setPrice(PriceFormatter.formatPrice(detailDatas.get(position).getLastPrice(),
                        contract.getCommodity().getPricePrec()));

                contractDetailBean.setUpdateTime(
                        EsDataApi.formatTime(time, 21));
                contractDetailBean.setBlockVolume(
                        detailDatas.get(position).getLastQty() + "");
                // Open interest here is this entry's position minus the next entry's position. For
                // example, positions 1200 and 1150 give "50".
                contractDetailBean.setOpenInterest((detailDatas
                        .get(position)
                        .getPosition().subtract
                                (detailDatas.get(position + 1).getPosition())).toString());

                // The nature is decided by EsUtil from the same pair of neighbouring entries.
                contractDetailBean.setNature(EsUtil.getNature(detailDatas.get(position),
                        detailDatas.get(position + 1)));
                contractDetailBean.setTradingDay(detailDatas.get(position).getTradeDate() + "");
                contractDetailBeans.add(contractDetailBean);
            }
        }
        return contractDetailBeans;
    }

    /**
     * 分时统计返回逻辑
     * @param context 上下文
     * @param contract 合约
     * @param event 回调类型
     * @param payload data 对象
     */
    private void callbackMinData(int pointNum, PluginContext context, byte event,
                                 Contract contract, Object payload) {
        // The unchecked cast needs payload to be a List of HisQuoteData. A null list throws in
        // buildMinDataBeans, which has no null check.
        List<HisQuoteData> minDatas = (List<HisQuoteData>) payload;
        List<EsChartBean> chartBeans = buildMinDataBeans(contract, minDatas);
        Map<String, Object> dataMap = new HashMap<>(5);
        dataMap.put("instrumentID", contract.getContractNo());
        // pointNum is sent unchanged.
        dataMap.put("pointNum", pointNum);
        // Sends the same precision that was used to format the prices in dataList.
        dataMap.put("priceTick", contract.getCommodity().getPricePrec());
        dataMap.put("dataList", chartBeans);
        context.callback(true, FmGsonUtil.toJson(dataMap));
    }

    /**
     * K线数据回调逻辑
     * @param context 上下文
     * @param contract 合约
     * @param event 回调类型
     * @param payload data 对象
     */
    private void callbackKlineData(PluginContext context, byte event, Contract contract,
                                   Object payload) {
        // Unlike the minute-data path, buildChartBeans accepts a null list and returns an empty
        // one, so a null payload still produces a callback with an empty dataList.
        List<HisQuoteData> quoteDatas = (List<HisQuoteData>) payload;
        List<EsChartBean> chartBeans = buildChartBeans(contract, quoteDatas);

        Map<String, Object> dataMap = new HashMap<>(2);
        dataMap.put("instrumentID", contract.getContractNo());
        dataMap.put("dataList", chartBeans);
        context.callback(true, FmGsonUtil.toJson(dataMap));
    }

    /**
     * 构造charts beans
     * @param contract 合约
     * @param quoteDatas 历史行情数据
     */
    private List<EsChartBean> buildChartBeans(Contract contract,
                                              List<HisQuoteData> quoteDatas) {
        List<EsChartBean> chartBeans = new ArrayList<>();
        if (quoteDatas != null) {
            for (HisQuoteData quoteData : quoteDatas) {
                // The precision is read again for each item. Every item shares one contract, so
                // the value does not change.
                short priceTick = contract.getCommodity().getPricePrec();
                EsChartBean chartBean = new EsChartBean();
                chartBean.setPriceTick(priceTick);

                chartBean.setHigh(PriceFormatter.formatPrice(quoteData.getHighPrice(), priceTick));
                chartBean.setOpen(PriceFormatter.formatPrice(quoteData.getOpenPrice(), priceTick));
                chartBean.setLow(PriceFormatter.formatPrice(quoteData.getLowPrice(), priceTick));
                chartBean.setClose(PriceFormatter.formatPrice(quoteData.getClosePrice(), priceTick));
                // The same timestamp is formatted twice with different format codes, once into
                // tradingDay and once into timestamp.
                chartBean.setTradingDay(EsDataApi.formatTime(quoteData
                                .getDateTimeStamp(),
                        20));
                chartBean.setTimestamp(EsDataApi.formatTime(quoteData
                                .getDateTimeStamp(),
                        10));

                chartBean.setVolume(quoteData.getVolume() + "");
                chartBean.setOpenInterest(quoteData.getPosition() + "");
                chartBean.setTotalVolume(quoteData.getTotalQty() + "");

                chartBeans.add(chartBean);
            }
        }
        return chartBeans;
    }

    /**
     * 历史明细逻辑
     * @param context 上下文
     * @param contract 合约
     * @param event 回调类型
     * @param payload data 对象
     */
    private void callbackDetailList(PluginContext context, byte event, Contract contract,
                                    Object payload) {
        // The cast list goes straight into buildDetailBeans, which throws on null.
        List<HisDetailData> datas = (List<HisDetailData>) payload;
        List<EsContractBean> contractBeans = buildDetailBeans(contract, datas);

        // When no bean is built, for example with an empty list or a single entry, no callback is
        // made at all and the context gets no answer.
        if (!contractBeans.isEmpty()) {
            Map<String, Object> dataMap = new HashMap<>(3);
            dataMap.put("instrumentID", contract.getContractNo());
            dataMap.put("dataList", contractBeans);
            dataMap.put("priceTick", contract.getCommodity().getPricePrec());
            context.callback(true, FmGsonUtil.toJson(dataMap));
        }
    }

    /**
     * 构造分时 Bean
     *
     * @param quoteDatas 历史行情数据
     */
    private List<EsChartBean> buildMinDataBeans(Contract contract, List<HisQuoteData> quoteDatas) {
        // Every input point yields one bean, valid or not, so the output list has the same length
        // as the input.
        List<EsChartBean> quoteBeans = new ArrayList<>();
        for (HisQuoteData hisQuoteData : quoteDatas) {
            EsChartBean chartBean = new EsChartBean();
            short priceTick = contract.getCommodity().getPricePrec();

            chartBean.setTimestamp(EsDataApi.formatTime(hisQuoteData.getDateTimeStamp(),
                    10));
            chartBean.setTradingDay(EsDataApi.formatTime(hisQuoteData.getDateTimeStamp(),
                    20));
            chartBean.setTradeDate(hisQuoteData.getTradeDate() + "");
            chartBean.setPriceTick(priceTick);

            // 无效数据不设置价格
            if (!hisQuoteData.isValidity()) {
                // Invalid points keep their time fields and priceTick. Average, close and price
                // are set to null explicitly, and open, high, low and the volumes are left unset.
                chartBean.setAveragePrice(null);
                chartBean.setClose(null);
                chartBean.setPrice(null);
            } else {
                chartBean.setOpen(PriceFormatter.formatPrice(hisQuoteData.getOpenPrice(), priceTick));
                chartBean.setHigh(PriceFormatter.formatPrice(hisQuoteData.getHighPrice(), priceTick));
                chartBean.setLow(PriceFormatter.formatPrice(hisQuoteData.getLowPrice(), priceTick));
                chartBean.setClose(PriceFormatter.formatPrice(hisQuoteData.getClosePrice(), priceTick));
                // Price is the same formatted string as close.
                chartBean.setPrice(chartBean.getClose());
                chartBean.setAveragePrice(PriceFormatter.formatPrice(hisQuoteData.getAvgPrice(), priceTick));
                chartBean.setTotalVolume(hisQuoteData.getTotalQty() + "");
                chartBean.setVolume(hisQuoteData.getVolume() + "");
                chartBean.setOpenInterest(hisQuoteData.getPosition() + "");
            }

            quoteBeans.add(chartBean);
        }
        return quoteBeans;
    }

    /**
     * 实时行情业务逻辑
     * @param context 上下文
     * @param contract 合约
     * @param event 回调类型
     * @param payload data 对象
     */
    private void callbackQuoteBet(PluginContext context, byte event, Contract contract,
                                  Object payload) {
        // Any payload that is not a QuoteBetData, including null, is dropped without a callback.
        if (payload instanceof QuoteBetData) {
            QuoteBetData bet = (QuoteBetData) payload;
            EsContractBean contractBean = buildContractBean(contract, bet);
            context.callback(true, FmGsonUtil.toJson(contractBean));
        }
    }

    /**
     * Public entry points that forward to the private handlers of the given plugin instance. The
     * arguments are passed on unchanged.
     */
    public static void invokeDetailList(EsContractPlugin plugin, PluginContext context, byte event,
                                        Contract contract, Object payload) {
        plugin.callbackDetailList(context, event, contract, payload);
    }

    public static void invokeKlineData(EsContractPlugin plugin, PluginContext context,
                                       byte event, Contract contract, Object payload) {
        plugin.callbackKlineData(context, event, contract, payload);
    }

    public static void invokeMinData(EsContractPlugin plugin, int pointNum, PluginContext context,
                                     byte event, Contract contract, Object payload) {
        plugin.callbackMinData(pointNum, context, event, contract, payload);
    }


    public static void invokeQuoteBet(EsContractPlugin plugin, PluginContext context, byte event,
                                      Contract contract, Object payload) {
        plugin.callbackQuoteBet(context, event, contract, payload);
    }

    @Override
    public void destroy() {
        // Makes the same unsubscribe call as action 1005. EsListPlugin and EsQuotePlugin make the
        // same call on the shared singleton.
        FemasEstarApi.getInstance().unSubAllQuote();
        AppLogger.log(TAG, "destroy.");
    }

    @Override
    public void execute(PluginContext context, String actionType, String data) {
        AppLogger.log(TAG, "execute: " + actionType);
        // 取消订阅合约
        if ("1005".equals(actionType)) {
            FemasEstarApi.getInstance().unSubAllQuote();
        } else {
            // Every other action needs a JSON body. A missing or empty InstrumentID, or a null
            // context, returns without any callback.
            JSONObject param = FmGsonUtil.fromJson(data);
            String contractNo = param.optString("InstrumentID");
            if (FmStringUtil.isNullOrEmpty(contractNo) || context == null) {
                return;
            }
            switch (actionType) {
                case "1001":
                    // 订阅合约
                    FemasEstarApi.getInstance().subPush(contractNo,
                             new PushSubscriber(this, context));
                    break;
                case "1003":
                    // 查询K线
                    int klineType = param.optInt("klineType");
                    // The K-line query always starts at index 0 and asks for 500 items. The
                    // request cannot change either value.
                    int startIndex = 0;
                    int queryAmount = 500;
                    FemasEstarApi.getInstance().queryKlineData(contractNo, klineType, startIndex,
                            queryAmount, new KlineDataCallback(this, context));
                    break;
                case "1004":
                    // 查询明细列表
                    int detailCount = param.optInt("queryAmount");
                    FemasEstarApi.getInstance().queryTapeDetailData(contractNo, detailCount,
                            new TapeDetailCallback(this, context));
                    break;
                case "1002":
                    // 查询分时列表
                    int requestDaysNum = param.optInt("requestDaysNum", 1);
                    // The time bucket is looked up before the query and handed to MinDataCallback
                    // together with the context.
                    int timeBucket = FemasEstarApi.getInstance().getTimeBuckets(contractNo);
                    FemasEstarApi.getInstance().queryMinData(contractNo, requestDaysNum,
                            new MinDataCallback(this, timeBucket, context));
                    break;

                // Unknown action codes are ignored without a callback.
                default:
                    break;
            }
        }
    }
}
