/*
 * Converts ServiceInfo callbacks into typed events and forwards them to listeners. Each deal
 * method reads the service event code, updates shared singletons (AddrInfoManager, CodeTable,
 * TradeDataManager) for some codes, then fills an event builder from the same ServiceInfo and
 * posts the result. Quote, history-quote, monitor and news events go through EsStarApiNotify,
 * while trade events go straight to the default EventBus. Every deal method returns 0 when it
 * posted an event and 1 when it handled the code internally without posting. Code-table saving and
 * loading run as TaskManager tasks, not on the calling thread.
 */
package com.zenbenia.data.api.util;

import com.zenbenia.address.AddrInfoManager;
import com.zenbenia.data.api.EsDataApi;
import com.zenbenia.data.api.callback.EsStarApiNotify;
import com.zenbenia.data.api.event.AbstractEvent;
import com.zenbenia.data.api.event.HisQuoteEvent;
import com.zenbenia.data.api.event.MonitorEvent;
import com.zenbenia.data.api.event.NewsEvent;
import com.zenbenia.data.api.event.QuoteEvent;
import com.zenbenia.data.api.event.TradeEvent;
import com.zenbenia.trade.data.TradeDataManager;
import com.zenbenia.data.common.bean.AddrInfo;
import com.zenbenia.data.common.bean.ServiceInfo;
import com.zenbenia.data.trade.bean.MatchData;
import com.zenbenia.data.trade.bean.OrderData;
import com.zenbenia.data.trade.bean.TradeLoginRsp;
import com.zenbenia.data.util.EsLog;
import com.zenbenia.data.util.simplethread.SimpleRunnable;
import com.zenbenia.data.util.simplethread.TaskManager;
import com.zenbenia.data.util.simplethread.TaskPriority;
import com.zenbenia.data.util.simplethread.ThreadType;
import com.zenbenia.database.codetable.CodeTable;

import org.greenrobot.eventbus.EventBus;

/**
 * callback 调用
 */
public class CallbackDispatcher {

    /**
     * Saves the code table for the given version as a background task, and does nothing when
     * CodeTable is not set to keep its data locally.
     */
    private static void saveCodeTableData(final int version) {
        EsLog.d("CallbackDispatcher", "syncCodeTableData = " + version);

        if (!CodeTable.getInstance().getIsSaveCodeDataLocally()) {
            return;
        }

        // The database write is wrapped in a task so the callback thread is not blocked by it.
        SimpleRunnable runnable = new SimpleRunnable() {

            @Override
            public void run() {
                CodeTable.getInstance().saveDataToDB(version);
            }

        };

        TaskManager.getInstance().execute(runnable);
    }

    /**
     * highPriority is passed through unchanged; quote and history-quote callers pass true, monitor
     * and news callers pass false.
     */
    private static void dispatchEvent(AbstractEvent event, boolean highPriority) {
        EsStarApiNotify.getInstance().postEvent(event, highPriority);
    }

    /**
     * Unlike saving, loading is not gated on the local-storage flag.
     */
    private static void loadCodeTableData(final int version){
        EsLog.d("CallbackDispatcher", "getCodeTableData = " + version);

        SimpleRunnable runnable = new SimpleRunnable(TaskPriority.HIGH){
            @Override
            public void run() {
                CodeTable.getInstance().getDataFromDB(version);
            }
        };
        // The load runs as a HIGH-priority task on the SERIAL thread type rather than the default
        // execute used for saving.
        TaskManager.getInstance().execute(runnable, ThreadType.SERIAL);
    }

    /**
     * For codes 1 and 3 the AddrInfo carried in srvData is added to or removed from the
     * history-quote address list before the event is built; every code, including those two, is
     * then dispatched.
     */
    public static int dealHisQuoteEvent(ServiceInfo serviceInfo) {
        short srvEvent = serviceInfo.getSrvEvent();

        if (srvEvent == 1) {
            // The cast assumes srvData holds an AddrInfo for this code; any other type throws
            // ClassCastException.
            AddrInfo addrInfo = (AddrInfo) serviceInfo.getSrvData();
            AddrInfoManager.getInstance().addHisQuoteAddrInfo(addrInfo);
        } else if (srvEvent == 3) {
            AddrInfo addrInfo = (AddrInfo) serviceInfo.getSrvData();
            AddrInfoManager.getInstance().removeHisQuoteAddrInfo(addrInfo);
        }

        HisQuoteEvent.Builder builder = new HisQuoteEvent.Builder(srvEvent);
        builder.setUserNo(serviceInfo.getUserNo());
        builder.setContractNo(serviceInfo.getContractNo());
        builder.setSrvErrorCode(serviceInfo.getSrvErrorCode());
        builder.setKLineType(serviceInfo.getKLineType());
        // The raw error text is resolved against the error code under the "QuoteApi" key before it
        // is placed on the event.
        String errorText = EsDataApi.getErrorMessage("QuoteApi",
                serviceInfo.getSrvErrorCode(), serviceInfo.getSrvErrorText());

        builder.setSrvErrorText(errorText);
        // The chain flag is true only when the chain character is '0'.
        builder.setSrvChain(serviceInfo.getSrvChain() == '0');
        builder.setData(serviceInfo.getSrvData());
        // History quote events are dispatched with high priority, as quote events are. Monitor and
        // news events are not.
        dispatchEvent(builder.buildEvent(), true);

        return 0;
    }

    /**
     * Copies the fields straight into a MonitorEvent with no address bookkeeping.
     */
    public static int dealMonitorEvent(ServiceInfo serviceInfo) {
        short srvEvent = serviceInfo.getSrvEvent();
        MonitorEvent.Builder builder = new MonitorEvent.Builder(srvEvent);
        builder.setData(serviceInfo.getSrvData());
        builder.setUserNo(serviceInfo.getUserNo());
        builder.setSrvErrorCode(serviceInfo.getSrvErrorCode());
        // Unlike the quote, history-quote and news paths, the error text is passed through without
        // lookup by getErrorMessage.
        builder.setSrvErrorText(serviceInfo.getSrvErrorText());
        builder.setSrvChain(serviceInfo.getSrvChain() == '0');
        dispatchEvent(builder.buildEvent(), false);

        return 0;
    }

    /**
     * News events carry no user or contract number, only data, error code, resolved error text and
     * the chain flag.
     */
    public static int dealNewsEvent(ServiceInfo serviceInfo) {
        short srvEvent = serviceInfo.getSrvEvent();

        NewsEvent.Builder builder = new NewsEvent.Builder(srvEvent);
        builder.setData(serviceInfo.getSrvData());
        builder.setSrvErrorCode(serviceInfo.getSrvErrorCode());

        String errorText = EsDataApi.getErrorMessage("QuoteApi",
                serviceInfo.getSrvErrorCode(), serviceInfo.getSrvErrorText());
        builder.setSrvErrorText(errorText);
        builder.setSrvChain(serviceInfo.getSrvChain() == '0');
        dispatchEvent(builder.buildEvent(), false);

        return 0;
    }

    /**
     * Codes 85, 86 and 15 are consumed here and return 1 without posting a QuoteEvent; codes 1 and
     * 3 update the quote address list and, like all other codes, fall through to dispatch.
     */
    public static int dealQuoteEvent(ServiceInfo serviceInfo) {
        short srvEvent = serviceInfo.getSrvEvent();

        if (srvEvent == 1) {
            AddrInfo addrInfo = (AddrInfo) serviceInfo.getSrvData();
            AddrInfoManager.getInstance().addAddrInfo(addrInfo);
        } else if (srvEvent == 3) {
            AddrInfo addrInfo = (AddrInfo) serviceInfo.getSrvData();
            AddrInfoManager.getInstance().removeAddrInfo(addrInfo);
        } else if (srvEvent == 85) {
            //保存行情版本号
            saveCodeTableData(serviceInfo.getSrvErrorCode());
            // For codes 85 and 86 the error code field carries the code-table version, so a
            // callback with error code 5 saves or loads version 5.
            return 1;
        } else if (srvEvent == 86) {
            //通过版本号存取codetable数据
            loadCodeTableData(serviceInfo.getSrvErrorCode());
            return 1;
        } else if (srvEvent == 15) {
            String contractNo = serviceInfo.getContractNo();
            String verifyCode = serviceInfo.getSrvErrorText();
            // For code 15 the error code, contract number and error text are forwarded to
            // EsLog.push rather than to listeners.
            EsLog.push(serviceInfo.getSrvErrorCode(), contractNo, verifyCode);

            return 1;
        }

        QuoteEvent.Builder builder = new QuoteEvent.Builder(srvEvent);
        builder.setUserNo(serviceInfo.getUserNo());
        builder.setContractNo(serviceInfo.getContractNo());
        builder.setSrvErrorCode(serviceInfo.getSrvErrorCode());
        builder.setKLineType(serviceInfo.getKLineType());
        String errorText = EsDataApi.getErrorMessage("QuoteApi", serviceInfo.getSrvErrorCode(), serviceInfo.getSrvErrorText());
        builder.setSrvErrorText(errorText);
        builder.setSrvChain(serviceInfo.getSrvChain() == '0');

        builder.setData(serviceInfo.getSrvData());

        dispatchEvent(builder.buildEvent(), true);
        return 0;
    }

    /**
     * Builds a TradeEvent from the account fields, updates TradeDataManager or AddrInfoManager
     * according to the code, and posts on EventBus unless the code is 83 or 84.
     */
    public static int dealTradeEvent(ServiceInfo serviceInfo) {
        short srvEvent = serviceInfo.getSrvEvent();

        TradeEvent.Builder builder = new TradeEvent.Builder(srvEvent);
        String companyNo = serviceInfo.getCompanyNo();
        String userNo = serviceInfo.getUserNo();
        String addressNo = serviceInfo.getAddressNo();
        String tradeApi = serviceInfo.getTradeApi();
        builder.setCompanyNo(companyNo);
        builder.setUserNo(userNo);
        builder.setAddressNo(addressNo);
        builder.setTradeApi(tradeApi);
        builder.setSrvErrorCode(serviceInfo.getSrvErrorCode());
        builder.setSrvChain(serviceInfo.getSrvChain() == '0');
        // The error text lookup is keyed by the address number rather than by "QuoteApi".
        builder.setSrvErrorText(EsDataApi.getErrorMessage(serviceInfo.getAddressNo(), serviceInfo.getSrvErrorCode(), serviceInfo.getSrvErrorText()));

        final Object data = serviceInfo.getSrvData();
        if (data instanceof TradeLoginRsp) {
            TradeLoginRsp tradeLoginRsp = (TradeLoginRsp) data;
            // 保存返回的错误信息
            tradeLoginRsp.setErrorText(EsDataApi.getErrorMessage(serviceInfo.getAddressNo(), tradeLoginRsp.getErrorCode(), tradeLoginRsp.getErrorText()));
        }
        builder.setData(data);

        if (srvEvent == 1) {
            // Codes 1, 2 and 81 record trade states "c", "d" and "t" for this company and user;
            // the event is still posted afterwards.
            TradeDataManager.getInstance().setTradeState(companyNo, userNo, "c");
        } else if (srvEvent == 2) {
            TradeDataManager.getInstance().setTradeState(companyNo, userNo, "d");
        } else if (srvEvent == 81) {
            TradeDataManager.getInstance().setTradeState(companyNo, userNo, "t");
        } else if (srvEvent == 99
                || srvEvent == 115) {
            // Order data is handed over with false for codes 99 and 115 and with true for code 83;
            // data of any other type is skipped without error.
            if (data instanceof OrderData) {
                TradeDataManager.getInstance().onOrderData((OrderData) data, false);
            }
        } else if (srvEvent == 83) {
            if (data instanceof OrderData) {
                TradeDataManager.getInstance().onOrderData((OrderData) data, true);
            }

            // Code 83 updates the order store but returns 1, so no TradeEvent is posted for it.
            return 1;
        } else if (srvEvent == 100) {
            if (data instanceof MatchData) {
                TradeDataManager.getInstance().onMatchData((MatchData) data);
            }

        } else if (srvEvent == 84) {
            // Code 84 refreshes the stored address for this account only when srvData is an
            // AddrInfo, and in either case returns 1 without posting.
            if (data instanceof AddrInfo) {
                AddrInfoManager.getInstance().updateAddrInfo(companyNo, userNo, addressNo, tradeApi, (AddrInfo) data);
            }

            return 1;
        }

        // Reached for every code other than 83 and 84, including codes that changed no state.
        EventBus.getDefault().post(builder.buildEvent());

        return 0;
    }
}
