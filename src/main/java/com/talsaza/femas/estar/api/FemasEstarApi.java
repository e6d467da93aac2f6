/*
 * Wraps EsDataApi market data behind one process-wide instance. init stores the Application and
 * SDK number and registers a network callback; when a network becomes available before
 * initialization completes, initEsApi starts the data API and registers this object on EventBus.
 * Subscriptions are kept per contract in quoteCache (real-time and five-level) and hisQuoteCache
 * (minute, K-line, tape detail); each subscribe helper drops contracts it no longer wants before
 * calling EsDataApi. EventBus events then drive the callback methods, which read fresh data and
 * hand it to the stored EsQuoteCallback, and also set the init and disconnect flags behind the
 * completion, disconnect and reconnect broadcasts. init must run before any call that uses
 * application or handler.
 */
package com.talsaza.femas.estar.api;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.manager.FmBroadcastManager;
import com.talsaza.femas.estar.bean.EsQuoteHashMap;
import com.talsaza.femas.estar.bean.HisQuoteRequest;
import com.talsaza.femas.estar.bean.QuoteRequest;
import com.talsaza.femas.estar.interfaces.EsQuoteCallback;
import com.talsaza.femas.estar.interfaces.IEsInitListener;
import com.talsaza.femas.estar.util.AppLogger;
import com.talsaza.femas.estar.util.EsUtil;
import com.zenbenia.data.api.EsDataApi;
import com.zenbenia.data.api.event.HisQuoteEvent;
import com.zenbenia.data.api.event.QuoteEvent;
import com.zenbenia.data.common.bean.Contract;
import com.zenbenia.data.quote.bean.HisQuoteData;
import com.zenbenia.data.quote.bean.KLinePeriod;
import com.zenbenia.data.quote.bean.QuoteBetData;
import com.zenbenia.data.util.EsSPHelperProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 易盛行情 API 封装
 */

@SuppressLint("StaticFieldLeak")
public class FemasEstarApi {

    private static final String tag = "FemasEstarApi";
    /**
     * volatile so that getInstance's double-checked locking never hands another thread a partly
     * constructed instance.
     */
    private static volatile FemasEstarApi instance = null;

    //EsQuoteCallback缓存(即时行情，包括总成交、五档)
    private final EsQuoteHashMap<String> quoteCache = new EsQuoteHashMap<>();
    //EsQuoteCallback缓存(历史行情，包括分时、K线、成交明细)
    private final ConcurrentHashMap<String, HisQuoteRequest> hisQuoteCache = new ConcurrentHashMap<>();

    /**
     * Pending one-off requests keyed by their type byte. Only the login request, type 7, is stored
     * here: doQuoteLogin adds it and action 122 in quoteEvent removes it. A second login before
     * the result arrives replaces the first callback.
     */
    private final ConcurrentHashMap<Byte, QuoteRequest> requestMap = new ConcurrentHashMap<>();

    private Application application;
    private String sdkNo;
    private IEsInitListener initListener;

    /**
     * Set to true only in checkInitCompleted and never reset in this class. Once set, onAvailable
     * skips re-initialization, and the disconnect and reconnect handling becomes active.
     */
    private boolean esApiInit;
    private boolean quoteInited;
    private boolean hisQuoteInited;
    /**
     * Each feed has its own flag. A disconnect is broadcast only while both flags are true, and a
     * reconnect only while both are false.
     */
    private boolean quoteDisconnected;
    private boolean hisQuoteDisconnected;
    private boolean debug;
    private boolean strictMode = true;

    /**
     * Taken from FemasBaseApi in init and null before then; quoteLogin, the event handlers and the
     * network callback all post to it.
     */
    private Handler handler;
    /**
     * Kept as fields so removeCallbacks can cancel an earlier pending post of the same task before
     * a new one is scheduled.
     */
    private final Runnable disconnectTask = this::notifyForeignDisconnect;
    private final Runnable reconnectTask = this::notifyForeignReconnect;

    private FemasEstarApi() {
    }

    /**
     * Double-checked locking: the unsynchronized null test skips the lock once the instance
     * exists, and the second test inside the lock stops two threads from each creating one.
     */
    public static FemasEstarApi getInstance() {
        if (instance == null) {
            synchronized (FemasEstarApi.class) {
                if (instance == null) {
                    instance = new FemasEstarApi();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化发送事件
     */
    private void checkInitCompleted() {
        // Called from both init events, so whichever feed finishes second triggers the broadcast.
        // If either init event repeats after both flags are set, the broadcast is sent again.
        if (hisQuoteInited && quoteInited) {
            esApiInit = true;
            FmBroadcastManager.send(application, "ES_INIT_COMPLETED", null);
            Log.d(tag, "initCompletedCallBack: ");
        }
    }

    private void initEsApi() {
        try {
            Log.d(tag, "initEsApi: " + Thread.currentThread().getName());
            // Unregistering first stops further onAvailable posts, so this runs once per
            // registerNetworkCallback call.
            unregisterNetworkCallback();
            if (!debug) {
                EsDataApi.closeLog();
            }
            EsSPHelperProxy.setIsSaveCodeTable(application, false);//不保存代码表，每次初始化时重新加载

            int result = EsDataApi.initDataAPI(application, sdkNo);
            // A negative result returns before EventBus registration, so no quote events are
            // handled and esApiInit stays false.
            if (result < 0) {
                Log.d(tag, "EsApi initDataAPI failed.");
                return;
            }

            // The isRegistered guard avoids the EventBus error raised when the same subscriber is
            // registered twice.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            // Startup comes after registration, so events posted during startup reach quoteEvent
            // and hisQuoteEvent.
            result = EsDataApi.startUpDataAPI();
            Log.d(tag, result < 0 ? "EsApi startUpDataAPI failed." : "EsApi 开始加载.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The callback is stored under type 7 with no contract. The login itself runs on an AsyncTask
     * background thread, and its outcome comes back later as action 122 in quoteEvent.
     */
    private void doQuoteLogin(EsQuoteCallback callback, String userNo, String password) {
        QuoteRequest quoteRequest = QuoteRequest.create(null, callback);
        quoteRequest.setType((byte) 7);
        requestMap.put(quoteRequest.getType(), quoteRequest);

        // userNo becomes params[0] and password becomes params[1] in QuoteLoginTask.
        new QuoteLoginTask().execute(userNo, password);
    }

    /**
     * With no listener registered, the event name is only logged.
     */
    private void notifyEvent(String eventName) {
        if (initListener != null) {
            initListener.onEvent(eventName);
        }

        Log.d(tag, "onEvent: " + eventName);
    }

    /**
     *----------------------------以下是公开方法-----------------------------
     */

    /**
     * 是否开启了debug日志
     */
    public boolean isEnableDebug() {
        return debug;
    }

    /**
     * 开启调试日志
     * @param enable 是否开启
     */
    public void enableDebug(boolean enable) {
        debug = enable;
    }

    /**
     * Est是否初始化完成
     */
    public boolean isEsApiInit() {
        return esApiInit;
    }

    /**
     * 初始化：保存参数并注册网络监听，网络可用时初始化易盛API
     */
    public synchronized void init(final Application application,
                                  final String sdkNo) {

        // Both arguments are checked before any field is written, so a rejected call leaves the
        // earlier state unchanged.
        if (application == null)
            throw new IllegalArgumentException("Application cannot be null.");
        if (TextUtils.isEmpty(sdkNo))
            throw new IllegalArgumentException("ESTAR_SDK_NO cannot be null.");

        this.sdkNo = sdkNo;
        this.application = application;
        this.handler = FemasBaseApi.getInstance().getHandler();
        // Initialization does not happen here; it waits for the network callback's onAvailable.
        registerNetworkCallback();
    }

    /**
     * 注册一个易盛初始化完成监听
     * @param listener 易盛监听类
     */
    public void registerEsInitListener(IEsInitListener listener) {
        // Only one listener is held; a later call replaces the earlier one.
        this.initListener = listener;
    }

    /**
     * 判断是否有拉取行情的权限
     * @param contract 合约信息
     * @param callback 数据回调
     * @return true：有回调且有权限、false：无回调或无权限
     */
    private boolean checkHisCallback(Contract contract, EsQuoteCallback callback) {
        // A null callback returns false silently. A callback without permission is told through
        // callbackNoPermission and also gets false.
        if (callback != null) {
            if (EsDataApi.hasContractPermission(contract)) {
                return true;
            } else {
                callback.callbackNoPermission();
            }
        }
        return false;
    }

    /**
     * 易盛行情登录
     * @param tradeAccount 交易账号
     * @param password 交易密码
     * @param callback 回调
     */
    public void quoteLogin(String tradeAccount, String password, EsQuoteCallback callback) {
        // When already logged in, the logout is synchronous. Login is always delayed 1000 ms on
        // handler, even when no logout was needed.
        if (isQuoteLogin()) {
            Log.d(tag, "quoteLogin: 已登录");
            EsDataApi.quoteLogout();
        }
        handler.postDelayed(() -> doQuoteLogin(callback, tradeAccount, password), 1000L);
    }

    /**
     * 易盛行情登出
     */
    public int quoteLogout() {
        // Returns EsDataApi's logout result, or 0 when no login is active.
        if (isQuoteLogin()) {
            return EsDataApi.quoteLogout();
        }
        return 0;
    }

    /**
     * 查询易盛是否行情登录
     * @return true：已登录、false：未登录
     */
    public boolean isQuoteLogin() {
        return EsDataApi.isQuoteLogin();
    }

    /**
     * 获取交易时段数量
     * @param contractNo 合约编号
     * @return 时段数量, 默认为0
     */
    public int getTimeBuckets(String contractNo) {
        // Counts the time-bucket entries of the contract's commodity, queried with 0L. Returns 0
        // when the contract is unknown or no list comes back.
        Contract contract = EsDataApi.getQuoteContract(contractNo);
        if (contract != null) {
            List dataList = EsDataApi
                    .getCalTimeBucketData(contract.getCommodity().getCommodityNo(), 0L);
            if (dataList != null) {
                return dataList.size();
            }
        }
        return 0;
    }

    /**
     * 设置严格模式：回调失效时是否取消订阅，默认开启
     * @param strictMode 是否开启
     */
    public void setStrictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }

    /**
     *----------------------------行情拉取方法-----------------------------
     */

    /**
     * 五档订阅
     * @param code 合约代码
     * @param plate 合约板块
     * @param callback 回调
     */
    public void subFiveLock(String code, String plate, EsQuoteCallback callback) {
        // An unknown code and plate returns before any existing subscription is touched.
        Contract contract = EsUtil.getContractFromCodeAndPlate(code, plate);
        if (contract == null) {
            return;
        }

        //如果上一次行情订阅点和本次不一致,取消上一次五档和Push
        for (String contractKey : quoteCache.keySet()) {
            if (!contract.getContractNo().equals(contractKey)) {
                EsDataApi.unSubQuote(contractKey);
                quoteCache.remove(contractKey);
            }
        }

        QuoteRequest request = QuoteRequest.create(contract, callback);
        // Type 1 makes callbackQuote deliver getQuoteField data.
        request.setType((byte) 1);
        subscribeQuote(request);
    }

    /**
     * 订阅行情（即时行情、总成交）
     * @param contractNo 合约编号
     * @param callback 回调
     */
    public void subPush(String contractNo, EsQuoteCallback callback) {
        List<String> contractNoList = new ArrayList<>(1);
        contractNoList.add(contractNo);
        subPushList(contractNoList, callback);
    }

    /**
     * 订阅行情（即时行情、总成交）
     * @param contractNoList 合约list
     * @param callback 回调
     */
    public void subPushList(List<String> contractNoList, EsQuoteCallback callback) {
        // A null list returns without cancelling anything; an empty list cancels every cached
        // contract.
        if (contractNoList == null) {
            return;
        }

        //如果上一次行情订阅点和本次不一致,取消上一次五档和Push
        for (String contractKey : quoteCache.keySet()) {
            // For example, with A and B cached and a list of [B, C], A is unsubscribed and
            // removed, B stays, and C is added below.
            if (!contractNoList.contains(contractKey)) {
                EsDataApi.unSubQuote(contractKey);
                quoteCache.remove(contractKey);
            }
        }

        for (String no : contractNoList) {
            // Contract numbers that EsDataApi cannot resolve are skipped silently.
            Contract contract = EsDataApi.getQuoteContract(no);
            if (contract != null) {
                QuoteRequest request = QuoteRequest.create(contract, callback);
                // Type 0 makes callbackQuote deliver a QuoteBetData snapshot.
                request.setType((byte) 0);
                subscribeQuote(request);
            }
        }
    }

    /**
     * 易盛行情-订阅行情
     */
    private void subscribeQuote(QuoteRequest quoteRequest) {
        Contract contract = quoteRequest.getContract();
        EsQuoteCallback callback = quoteRequest.getCallback();
        boolean hasPermission = EsDataApi.hasContractPermission(contract);

        // Unlike the history path, a missing permission here releases the request without calling
        // callbackNoPermission, and nothing is cached.
        if (callback == null || !hasPermission) {
            quoteRequest.release();
            return;
        }

        String contractNo = contract.getContractNo();

        //覆盖该合约原有的回调
        quoteCache.put(contractNo, quoteRequest);
        // The request is cached before subQuote, so the immediate callbackQuote call for ret > 1
        // can find it. For ret 2, data is delivered now; for ret 1, it waits for action 32; for 0
        // or a negative value, the entry is removed.
        int ret = EsDataApi.subQuote(contract.getContractNo());
        if (ret > 0) {
            //返回值大于1时立即回调当前数据
            if (ret > 1) {
                callbackQuote(contractNo);
            }
            AppLogger.log(tag, "subPush: " + contract.getContractName());
        } else {
            quoteCache.remove(contractNo);
        }
    }

    /**
     * 分时订阅
     * @param contractNo 合约编号
     * @param requestDays 需要查询的分时天数，有可能不足
     * @param callback 回调
     */
    public void queryMinData(String contractNo, int requestDays, EsQuoteCallback callback) {
        Contract contract = EsDataApi.getQuoteContract(contractNo);
        if (contract != null) {
            queryMinData(contract, requestDays, callback);
        }
    }

    /**
     * 分时订阅，天数大于1时订阅多日分时
     * @param contract 合约
     * @param requestDays 需要查询的分时天数，有可能不足
     * @param callback 回调
     */
    public void queryMinData(Contract contract, int requestDays, EsQuoteCallback callback) {
        HisQuoteRequest request = new HisQuoteRequest(contract, callback);
        // requestDays of 1 or less, including 0 and negative values, is a single-day request of type
        // 4.
        request.setType(requestDays > 1 ? (byte) 6 : (byte) 4);
        request.setRequestDays(requestDays);
        // The multiDay flag makes callbackHisQuote try to subscribe earlier days' minute data.
        request.setMultiDay(requestDays > 1);
        subscribeHisQuote(request);
    }

    /**
     * 易盛行情-订阅历史行情
     */
    private void subscribeHisQuote(HisQuoteRequest hisQuoteRequest) {
        Contract contract = hisQuoteRequest.getContract();
        EsQuoteCallback callback = hisQuoteRequest.getCallback();

        // This returns before any cache change, so a permission failure leaves the current history
        // subscription in place.
        if (!checkHisCallback(contract, callback)) return;

        String contractNo = contract.getContractNo();

        //取消其他合约的历史行情订阅
        for (String contractKey : hisQuoteCache.keySet()) {
            if (!contractKey.equals(contractNo)) {
                EsDataApi.unSubHisQuote(contractKey);
                hisQuoteCache.remove(contractKey);
            }
        }

        // Cached before subHisQuote so that callbackHisQuote, called right away when ret > 1,
        // finds the request.
        hisQuoteCache.put(contractNo, hisQuoteRequest);
        int ret = EsDataApi.subHisQuote(contract.getContractNo());

        if (ret > 0) {
            if (ret > 1) {
                callbackHisQuote(contractNo);
            }
            AppLogger.log(tag, "subQuery: " + contract.getContractName());
        } else {
            hisQuoteCache.remove(contractNo);
        }
    }

    /**
     * 易盛行情订阅历史Kline数据
     * @param contract 合约
     * @param klineType K线周期
     * @param start 查询起始位置
     * @param size 查询大小
     * @param callback 回调
     */
    public void queryKlineData(Contract contract,
                               int klineType,
                               int start,
                               int size,
                               EsQuoteCallback callback) {
        HisQuoteRequest hisQuoteRequest = new HisQuoteRequest(contract, callback);
        // Type 5 routes to the K-line branch in callbackHisQuote, which reads the period, start
        // and count stored here.
        hisQuoteRequest.setType((byte) 5);
        hisQuoteRequest.setKLinePeriodType(klineType);
        hisQuoteRequest.setKLineCount(size);
        hisQuoteRequest.setKLineStart(start);
        subscribeHisQuote(hisQuoteRequest);
    }

    /**
     * 易盛行情订阅历史Kline数据
     * @param code 合约代码
     * @param klineType K线周期
     * @param start 查询起始位置
     * @param size 查询大小
     * @param callback 回调
     */
    public void queryKlineData(String code,
                               int klineType,
                               int start,
                               int size,
                               EsQuoteCallback callback) {
        Contract contract = EsDataApi.getQuoteContract(code);
        if (contract != null) {
            queryKlineData(contract, klineType, start, size, callback);
        }
    }

    /**
     * 易盛行情订阅历史分笔数据
     * @param contract 合约
     * @param count 需要查询的分笔数量，有可能不足
     * @param callback 回调
     */
    public void queryTapeDetailData(Contract contract, int count, EsQuoteCallback callback) {
        HisQuoteRequest hisQuoteRequest = new HisQuoteRequest(contract, callback);
        hisQuoteRequest.setType((byte) 3);
        //多查询一笔
        hisQuoteRequest.setDetailCount(count + 1);
        subscribeHisQuote(hisQuoteRequest);
    }

    /**
     * 易盛行情订阅历史分笔数据
     * @param contractNo 合约编号
     * @param count 需要查询的分笔数量，有可能不足
     * @param callback 回调
     */
    public void queryTapeDetailData(String contractNo, int count, EsQuoteCallback callback) {
        Contract contract = EsDataApi.getQuoteContract(contractNo);
        if (contract != null) {
            queryTapeDetailData(contract, count, callback);
        }
    }

    /**
     * 取消所有行情订阅
     */
    public void unSubAllQuote() {
        // Both caches are cleared after the library calls; requestMap and a pending login callback
        // are left as they are.
        EsDataApi.unSubAllQuote();
        EsDataApi.unSubHisMinuteAll();
        quoteCache.clear();
        hisQuoteCache.clear();
    }

    /**
     * EsQuoteCallback 回调分发处理
     * @param contractNo 合约编号
     */
    private void callbackQuote(String contractNo) {
        // Reached from subscribeQuote and from action 32 pushes.
        QuoteRequest quoteRequest = quoteCache.get(contractNo);
        // When no usable request is cached, strict mode also unsubscribes from the library, while
        // the cache entry is removed in either mode.
        if (quoteRequest == null || quoteRequest.getCallback() == null) {
            if (strictMode) {
                EsDataApi.unSubQuote(contractNo);
            }
            quoteCache.remove(contractNo);
            return;
        }

        EsQuoteCallback callback = quoteRequest.getCallback();
        // Type 0 gets a QuoteBetData, type 1 gets getQuoteField data, type 2 would get both in
        // that order, and any other type gets nothing.
        byte dataType = quoteRequest.getType();

        if (dataType == 0
                || dataType == 2) {
            //实时行情
            QuoteBetData betData = new QuoteBetData(quoteRequest.getContract());
            callback.callBackData(dataType, quoteRequest.getContract(), betData);
        }

        if (dataType == 1
                || dataType == 2) {
            //五档数据
            callback.callBackData(dataType, quoteRequest.getContract(), EsDataApi.getQuoteField(quoteRequest.getContract()));
        }
    }

    /**
     * EsQuoteCallback 回调分发处理
     * @param contractNo 合约编号
     */
    @SuppressWarnings("unchecked")
    private void callbackHisQuote(String contractNo) {
        // Reached from subscribeHisQuote and from action 64 events.
        HisQuoteRequest hisQuoteRequest = hisQuoteCache.get(contractNo);
        //停止订阅，清除缓存
        if (hisQuoteRequest == null || hisQuoteRequest.getCallback() == null) {
            if (strictMode) {
                EsDataApi.unSubHisQuote(contractNo);
            }
            hisQuoteCache.remove(contractNo);
            return;
        }

        EsQuoteCallback callback = hisQuoteRequest.getCallback();
        byte dataType = hisQuoteRequest.getType();
        Contract contract = hisQuoteRequest.getContract();
        List<HisQuoteData> quotes;

        // Types that match no case produce no callback.
        switch (dataType) {
            case 3://成交明细
                List detailQuotes = EsDataApi.getDetailData(contract, hisQuoteRequest.getDetailCount());
                callback.callBackData((byte) 3, contract, detailQuotes);
                AppLogger.log(tag, "外盘成交明细size: " + detailQuotes.size());
                break;
            case 5://k线
                int type = hisQuoteRequest.getKLinePeriodType();
                int start = hisQuoteRequest.getKLineStart();
                int size = hisQuoteRequest.getKLineCount();
                // EsUtil maps the stored integer period type to the KLinePeriod that getKLineData
                // needs.
                KLinePeriod period = EsUtil.getKLinePeriodFromType(type);
                quotes = EsDataApi.getKLineData(contract, period, start, size);
                callback.callBackData((byte) 5, contract, quotes);
                break;
            case 6:
            case 4:
                // Types 4 and 6 both deliver today's minutes from getMinData, reported as type 4
                // even for a multi-day request.
                quotes = EsDataApi.getMinData(contract);
                // For example, requestDays 3 gives dayCount 2. Today's minutes come from getMinData
                // and two earlier days come from daily K-lines.
                int dayCount = hisQuoteRequest.getRequestDays() - 1;//需要查询的天数
                //日K线数量足够时，逐日订阅历史分时
                if (hisQuoteRequest.isMultiDay() && dayCount > 0) {
                    KLinePeriod dayPeriod = new KLinePeriod('D', 1);
                    List<HisQuoteData> dayQuotes
                            = EsDataApi.getKLineData(contract, dayPeriod, 1, dayCount);
                    if (dayQuotes != null && dayQuotes.size() >= dayCount) {
                        hisQuoteRequest.setMultiDay(false);
                        for (HisQuoteData data : dayQuotes) {
                            if (EsDataApi.subMinQuote(contract.getContractNo(), data.getTradeDate()) == 0) {
                                hisQuoteRequest.setMultiDay(true);
                            }
                        }
                    }
                }
                callback.callBackData((byte) 4, contract, quotes);
                break;
        }
    }

    /**
     * 外盘多天订阅后调用
     */
    private void callbackLastMultiDayHisMinData(String contractNo) {
        // Driven by action 120. Only type 6 requests act here, fetching requestDays minus one days
        // of earlier minute data; an empty result sends no callback.
        HisQuoteRequest hisQuoteRequest = hisQuoteCache.get(contractNo);
        //停止订阅，清除缓存
        if (hisQuoteRequest == null || hisQuoteRequest.getCallback() == null) {
            if (strictMode) {
                EsDataApi.unSubHisQuote(contractNo);
            }
            hisQuoteCache.remove(contractNo);
            return;
        }
        EsQuoteCallback callback = hisQuoteRequest.getCallback();
        byte dataType = hisQuoteRequest.getType();
        Contract contract = hisQuoteRequest.getContract();
        List<HisQuoteData> quotes;

        if (dataType == 6) {
            int dayCount = hisQuoteRequest.getRequestDays() - 1;//需要查询的天数
            quotes = EsDataApi.getLastMultiDayHisMinData(contract, dayCount);
            if (!quotes.isEmpty()) {
               callback.callBackData((byte) 6, contract, quotes);
            }
        }
    }

    /**
     * 即时行情事件处理
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void quoteEvent(QuoteEvent quoteEvent) {
        AppLogger.log(tag, "quoteEvent: " + quoteEvent.getAction()
                + " / " + Thread.currentThread().getName());

        // Actions not listed in this switch are only logged.
        switch (quoteEvent.getAction()) {
            case 1: //连接
                notifyEvent("行情连接...");
                break;
            case 34: //初始化完成
                notifyEvent("即时行情初始化...");
                quoteInited = true;
                checkInitCompleted();
                break;
            case 2:
            case 3:
            case 4: //连接出错
                Log.d(tag, "Es即时行情连接出错");
                // The esApiInit guard ignores errors during startup. The flag lets only the first
                // error of a run schedule the check, which runs 2000 ms later and tests both
                // flags.
                if (esApiInit && !quoteDisconnected) {
                    quoteDisconnected = true;
                    handler.removeCallbacks(disconnectTask);
                    handler.postDelayed(disconnectTask, 2000);
                }
                break;
            case 33: //行情登录完成
                notifyEvent("即时行情登录...");
                // A reconnect is scheduled only when this feed was marked disconnected, checked
                // 500 ms later when both flags must be clear.
                if (esApiInit && quoteDisconnected) {
                    quoteDisconnected = false;
                    handler.removeCallbacks(reconnectTask);
                    handler.postDelayed(reconnectTask, 500);
                }
                break;
            case 32: //行情推送
                callbackQuote(quoteEvent.getContractNo());
                break;
            case 122: //行情登录结果
                // The login result is passed with the event itself as data under type 7. The entry
                // is removed even when no callback was stored, so a later 122 finds nothing.
                QuoteRequest quoteRequest = requestMap.get((byte) 7);
                if (quoteRequest != null) {
                    EsQuoteCallback callback = quoteRequest.getCallback();
                    if (callback != null) {
                        callback.callBackData((byte) 7, null, quoteEvent);
                    }
                }
                requestMap.remove((byte) 7);
                break;
        }
    }

    /**
     * 历史行情事件处理
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void hisQuoteEvent(HisQuoteEvent quoteEvent) {
        AppLogger.log(tag, "hisQuoteEvent: " + quoteEvent.getAction()
                + " / " + Thread.currentThread().getName());

        switch (quoteEvent.getAction()) {
            case 1: //连接
                notifyEvent("历史行情连接...");
                break;
            case 66: //初始化完成
                notifyEvent("历史行情初始化...");
                hisQuoteInited = true;
                checkInitCompleted();
                break;
            case 2:
            case 3:
            case 4: //连接出错
                Log.d(tag, "Es历史行情连接出错");
                // This uses the same disconnectTask as the real-time feed, so an error here
                // cancels and restarts that feed's pending 2000 ms check.
                if (esApiInit && !hisQuoteDisconnected) {
                    hisQuoteDisconnected = true;
                    handler.removeCallbacks(disconnectTask);
                    handler.postDelayed(disconnectTask, 2000);
                }
                break;
            case 65: //行情登录完成
                notifyEvent("历史行情登录...");
                if (esApiInit && hisQuoteDisconnected) {
                    hisQuoteDisconnected = false;
                    handler.removeCallbacks(reconnectTask);
                    handler.postDelayed(reconnectTask, 500);
                }
                break;
            case 120: //多日分时数据
                callbackLastMultiDayHisMinData(quoteEvent.getContractNo());
                break;
            case 64: //历史行情数据
                callbackHisQuote(quoteEvent.getContractNo());
                break;
        }
    }

    /**
     * 外盘行情消息
     */
    private void notifyForeignDisconnect() {
        // For example, if only the real-time feed fails, its check finds hisQuoteDisconnected
        // false and sends nothing. If the history feed also fails within 2000 ms, the reposted
        // task broadcasts 2000 ms after that second error.
        if (esApiInit && quoteDisconnected && hisQuoteDisconnected) {
            FmBroadcastManager.send(application, "FOREIGN_API_DISCONNECT", null);
            Log.d(tag, "外盘行情连接已断开.");
        }
    }

    private void notifyForeignReconnect() {
        // Both feeds must have logged in again after the disconnect; one recovered feed is not
        // enough.
        if (esApiInit && !quoteDisconnected && !hisQuoteDisconnected) {
            FmBroadcastManager.send(application, "FOREIGN_API_RECONNECT", null);
            Log.d(tag, "外盘行情连接重连.");
        }
    }

    /**
     * 网络可用时初始化易盛API
     */
    private final ConnectivityManager.NetworkCallback networkCallback =
            new ConnectivityManager.NetworkCallback() {

                @Override
                public void onAvailable(Network network) {
                    Log.d(tag, "onAvailable: " + Thread.currentThread().getName());
                    //易盛API尚未初始化完成时才执行
                    if (esApiInit) return;
                    handler.post(this::retryInitEsApi);
                }

                private void retryInitEsApi() {
                    //初始化易盛API
                    initEsApi();
                }
            };

    private void registerNetworkCallback() {
        ConnectivityManager connMgr = (ConnectivityManager) application
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Uses a request built with no added options, so any network matching the builder's
        // defaults can trigger onAvailable.
        connMgr.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
    }

    /**
     * 注销网络监听
     */
    private void unregisterNetworkCallback() {
        ConnectivityManager connMgr = (ConnectivityManager) application
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        connMgr.unregisterNetworkCallback(networkCallback);
    }

    /**
     * Static, so the task keeps no reference to the outer instance. The login result is only
     * logged here; callers learn the outcome from action 122.
     */
    @SuppressLint("StaticFieldLeak")
    private static class QuoteLoginTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            int result = EsDataApi.quoteLogin(params[0], params[1]);
            Log.d(tag, "QuoteLoginTask: " + result);
            return null;
        }
    }
}
