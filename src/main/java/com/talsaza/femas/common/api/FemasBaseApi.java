/*
 * Process-wide singleton that sets up shared app services when init is called with the
 * Application, then serves them to callers. Initialization stores the application context,
 * optional debug, analytics and update settings, and a normalized business host. It also registers
 * an activity lifecycle observer that forwards start and stop to Countly, rechecks the
 * trade-online timer, and adjusts screen, language and web text zoom on each started activity. The
 * trade-online timer is a main-thread delayed task plus a start time, and both that task and the
 * lifecycle check broadcast a time-up and then clear the state. Other helpers fetch a market link
 * config and pick one link by weight, open a statistics socket, and build Retrofit services with
 * logging clients; most of them read the context set by init, so init must run first.
 */
package com.talsaza.femas.common.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import core.net.http.interceptor.RequestInterceptor;

import com.talsaza.femas.common.bean.FmBaseConfig;
import com.talsaza.femas.common.interfaces.IFemasInitListener;
import com.talsaza.femas.common.interfaces.IFmAnalyticsListener;
import com.talsaza.femas.common.interfaces.impl.CountlyAnalytics;
import com.talsaza.femas.common.manager.FmBroadcastManager;
import com.talsaza.femas.common.manager.FmStorageManager;
import com.talsaza.femas.common.net.FmKeepAliveSocket;
import com.talsaza.femas.common.util.DebugLog;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmStringUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import ly.count.android.sdk.Countly;
import ly.count.android.sdk.CountlyConfig;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.syvarel.hybridx.HybridActivity;
import org.syvarel.hybridx.PreloadPool;
import org.syvarel.hybridx.RemoteActivity;
import org.syvarel.hybridx.WebPage;
import org.syvarel.hybridx.views.HxWebView;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements IFmAnalyticsListener itself so callers can record events through it; recordEvent only
 * forwards to the configured listener.
 */
public class FemasBaseApi implements IFmAnalyticsListener {
    private static final String logTag = "FemasBaseApi";

    /**
     * The instance keeps only the application context taken in initialize, not an activity
     * context.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile FemasBaseApi instance;

    /**
     * Bound to the main looper, so the trade timeout task runs on the UI thread whichever thread
     * armed it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one fixed Runnable so removeCallbacks can cancel the exact task that was posted; a
     * new lambda on each call would not match.
     */
    private final Runnable tradeTimeUpTask = this::onTradeTimeUp;
    private final FmKeepAliveSocket webSocket = new FmKeepAliveSocket();
    /**
     * Timeout length in milliseconds, the same unit that postDelayed and currentTimeMillis use; 0
     * means no timer is armed.
     */
    private int tradeOnlineDuration;
    /**
     * Wall-clock millis when the timer was armed, or 0 after clearing; checkTradeTimeUp needs both
     * this and the duration above 0.
     */
    private long tradeStartTime;
    private Context context;
    private boolean debugEnabled;
    /**
     * Gate for recordEvent; it must be true even when Countly is active, or events are dropped.
     */
    private boolean analyticEnabled;
    /**
     * Set only when a Countly key was given; the lifecycle callbacks talk to Countly only when
     * this is true.
     */
    private boolean countlyEnabled;
    private IFmAnalyticsListener analyticsListener;
    private FemasActivityCallbacks activityCallbacks;
    /**
     * Null or the configured host, with a trailing slash added when it is non-empty.
     */
    private String businessHost;

    private FemasBaseApi() {
    }

    /**
     * 输出OkHttp日志
     *
     * @param message 日志内容
     */
    private static void logHttp(String message) {
        DebugLog.log("OkHttp", message);
    }

    /**
     * Double-checked locking: the volatile field makes the fully built instance visible to other
     * threads, and the lock ensures only one is created.
     */
    public static FemasBaseApi getInstance() {
        if (instance == null) {
            synchronized (FemasBaseApi.class) {
                if (instance == null) {
                    instance = new FemasBaseApi();
                }
            }
        }

        return instance;
    }

    /**
     * Synchronized so concurrent init calls don't interleave. It can be called again, because
     * earlier lifecycle callbacks are removed first so activities are not observed twice. A null
     * config leaves earlier debug, analytics and host settings as they were.
     */
    private synchronized void initialize(Application app, FmBaseConfig config) {
        if (app == null) {
            throw new IllegalArgumentException("Application cannot be null.");
        }

        if (this.activityCallbacks != null) {
            app.unregisterActivityLifecycleCallbacks(this.activityCallbacks);
            this.activityCallbacks = null;
        }

        this.context = app.getApplicationContext();

        PreloadPool.getInstance().init(app);

        if (config != null) {
            this.debugEnabled = config.isEnableDebug();
            String analyticKey = config.getCountlyKey();

            String updateHost = config.getAppUpdateHost();
            String updateKey = config.getAppUpdateKey();
            String updateSecret = config.getAppUpdateSecret();
            boolean verAutoPop = config.isAutoCheckUpdate();

            this.analyticEnabled = config.isEnableAnalytic();
            this.analyticsListener = config.getAnalyticsListener();

            // Update checking is configured only when host, key and secret are all non-empty; if
            // any one is missing it is skipped.
            if (!TextUtils.isEmpty(updateHost) && !TextUtils.isEmpty(updateKey) && !TextUtils.isEmpty(updateSecret)) {
                PreloadPool.getInstance().setAppUpdateConfig(updateHost, updateKey, updateSecret, verAutoPop);
            }

            // Countly starts only with a key; a listener from config takes priority, otherwise
            // CountlyAnalytics becomes the default sink.
            if (!TextUtils.isEmpty(analyticKey)) {
                CountlyConfig cnf = new CountlyConfig(app, analyticKey, "http://analytics.example")
                        .setLoggingEnabled(this.debugEnabled).enableCrashReporting();
                Countly.sharedInstance().init(cnf);
                if (this.analyticsListener == null) this.analyticsListener = new CountlyAnalytics();
                this.countlyEnabled = true;
            }

            String host = config.getBusinessHost();
            // Normalizes so paths can be appended directly, e.g. abc becomes abc/; an empty or
            // null host stays as it is.
            if (!TextUtils.isEmpty(host) && !host.endsWith("/")) host += "/";
            this.businessHost = host;
        }

        // Keeps a reference to the new callbacks so the next initialize can unregister them.
        app.registerActivityLifecycleCallbacks(this.activityCallbacks = new FemasActivityCallbacks());

        // Removes the app-private file of this name on every initialization; deleteFile just
        // returns false when no such file exists.
        app.deleteFile("TRADE_USER");

        chooseMarketLinkType();

        // The same channel value is stored under two keys, so readers of either key see it.
        String channel = FmSystemInfoUtil.getApkChannel(this.context);
        FmStorageManager.setItem(this.context, "FEMASAPP_APK_CHANNEL", channel);
        FmStorageManager.setItem(this.context, "APK_CHANNEL", channel);

        // Defaults to true when the manifest meta-data is absent; here the value is only logged.
        boolean isProd = FmSystemInfoUtil
                .getAppMetaBool(app, "FEMASAPP_IS_PROD_ENVIRONMENT", true);
        Log.d(logTag, "FEMASAPP_IS_PROD_ENVIRONMENT: " + isProd);
    }

    /**
     * Fires at most once per arming. The elapsed check needs both fields positive, and clearing
     * them before the broadcast makes later calls do nothing until setTradeOnlineTimer runs again.
     * Example: armed at t=1000 with 5000 ms, a call at 6000 broadcasts and a call at 5999 does
     * nothing.
     */
    private void checkTradeTimeUp(Context context) {
        long nowTime = System.currentTimeMillis();
        if (this.tradeOnlineDuration > 0 && this.tradeStartTime > 0 && nowTime - this.tradeStartTime >= this.tradeOnlineDuration) {
            this.clearTradeOnlineTimer();
            FmBroadcastManager.send(context, "TRADE_ONLINE_TIME_UP", null);
            DebugLog.log(logTag, "交易时长到点");
        }
    }

    /**
     * Reports to each non-null listener once, on an OkHttp background thread. The result is an
     * empty string on a bad URL, a network failure or a non-2xx status; otherwise it is the
     * response JSON with its link array replaced by one chosen entry.
     */
    private void fetchMarketUrl(String baseUrl, IFemasInitListener listener1, IFemasInitListener listener2) {
        Request request;
        try {
            // The timestamp query gives every request a distinct URL. A malformed URL makes the
            // builder throw, and the catch reports empty strings.
            baseUrl += "?" + System.currentTimeMillis();
            request = new Request.Builder().url(baseUrl).build();
        } catch (Exception ex) {
            if (listener1 != null) listener1.onMarketUrlCallBack("");
            if (listener2 != null) listener2.onMarketUrlCallBack("");
            return;
        }

        // A dedicated client with 3-second timeouts, so a slow config host falls through to the
        // empty-string result within seconds.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3L, TimeUnit.SECONDS)
                .readTimeout(3L, TimeUnit.SECONDS)
                .writeTimeout(3L, TimeUnit.SECONDS)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (listener1 != null) listener1.onMarketUrlCallBack("");
                if (listener2 != null) listener2.onMarketUrlCallBack("");
            }

            @Override
            public void onResponse(Call call, Response response) {
                String marketUrl = "";
                try {
                    if (response.isSuccessful()) {
                        ResponseBody body = response.body();
                        // A missing body throws here; the catch logs it and the finally reports
                        // marketUrl while it is still empty.
                        Objects.requireNonNull(body);
                        // This raw body becomes the result if parsing fails later, if an entry is
                        // not a JSON object, or if the JSON has no link array.
                        marketUrl = body.string();

                        JSONObject jsonObject = FmGsonUtil.fromJson(marketUrl);

                        JSONArray jsonArray = jsonObject.optJSONArray("link");
                        if (jsonArray == null) return;
                        int len = jsonArray.length();
                        // The array is removed up front; with zero entries nothing is put back, so
                        // the result has no link key.
                        jsonObject.remove("link");

                        // 按weight权重随机选取一个链接，总权重不大于0时等概率选取
                        Object object = null;
                        // A single entry is taken directly without reading weights.
                        if (len != 1) {
                            if (len > 1) {
                                int total = 0;
                                for (int i = 0; i < len; i++) {
                                    // A missing weight counts as 0 through optInt.
                                    total += ((JSONObject) jsonArray.get(i)).optInt("weight");
                                }

                                if (total > 0) {
                                    // Cumulative walk: weights 2, 3 and 5 give a total of 10. With
                                    // ran=4 the first entry is skipped (4>=2, so ran becomes 2)
                                    // and the second is picked because 2<3. Each entry's chance is
                                    // its weight over the total.
                                    int ran = new Random().nextInt(total);
                                    for (int i = 0; i < len; i++) {
                                        int value = ((JSONObject) jsonArray.get(i)).optInt("weight");
                                        if (ran < value) {
                                            object = jsonArray.get(i);
                                            break;
                                        }
                                        ran -= value;
                                    }
                                } else {
                                    // When the total is not above 0, the pick is uniform, e.g.
                                    // three entries each have a chance of 1/3.
                                    object = jsonArray.get(new Random().nextInt(len));
                                }
                            }
                        } else {
                            object = jsonArray.get(0);
                        }

                        if (object != null) jsonObject.put("link", object);
                        marketUrl = jsonObject.toString();
                    }
                } catch (Exception e) {
                    DebugLog.log(logTag, "onResponse: " + e.getMessage());
                } finally {
                    // Closing in finally releases the response on every path, including the early
                    // return when there is no link array.
                    response.close();
                    if (listener1 != null) listener1.onMarketUrlCallBack(marketUrl);
                    if (listener2 != null) listener2.onMarketUrlCallBack(marketUrl);
                }

            }
        });
    }

    private void closeWebSocket() {
        if (this.webSocket != null) {
            this.webSocket.close();
        }

    }

    /**
     * Body of tradeTimeUpTask; it runs on the main thread and uses the application context for the
     * broadcast.
     */
    private void onTradeTimeUp() {
        this.checkTradeTimeUp(this.context);
    }

    /**
     * Picks a link type at random on each init. nextInt(7) yields 0..6, so 3..6 (4 of 7, about
     * 57%) store the string 0 and 0..2 (3 of 7) store the string 1. Does nothing before a context
     * exists.
     */
    @Deprecated
    private void chooseMarketLinkType() {
        if (this.context != null) {
            int type = new Random().nextInt(7);
            if (type > 2) {
                FmStorageManager.setItem(this.context, "MARKET_LINK_TYPE", "0");
            } else {
                FmStorageManager.setItem(this.context, "MARKET_LINK_TYPE", "1");
            }
        }
    }

    /**
     * Runs on every activity start. Screen-on and language are applied only to activities whose
     * local class name contains the hybridx package path, and the text-zoom steps reach private
     * fields by reflection.
     */
    private void applyActivitySettings(Activity activity) {
        // getLocalClassName strips only the app's own package prefix, so library activities keep
        // their full package name and match here.
        if (activity.getLocalClassName().contains("org.syvarel.hybridx")) {
            SharedPreferences sp = FmStorageManager.getFmSharedPreferences(activity);
            // Stored as a string; only a case-insensitive true keeps the screen on, and anything
            // else, including a missing value, turns it off.
            boolean isKeepScreenOn = "true".equalsIgnoreCase(sp.getString("isKeepScreenOn", "false"));
            FmSystemInfoUtil.setScreenOn(activity, isKeepScreenOn);
            FmSystemInfoUtil.getAndSetAppLanguage(activity);
        }

        if (activity instanceof HybridActivity) {
            WebView webview = null;
            // getDeclaredFields sees only fields of the runtime class, not inherited ones, and the
            // type match is exact, so fields declared in a superclass or typed as a WebPage
            // subclass are not found.
            Field[] fields = activity.getClass().getDeclaredFields();
            for (Field f : fields) {
                if (f.getType().equals(WebPage.class)) {
                    f.setAccessible(true);
                    try {
                        WebPage page = (WebPage) f.get(activity);
                        if (page != null) {
                            Field[] pageFields = page.getClass().getDeclaredFields();
                            for (Field pf : pageFields) {
                                if (pf.getType().equals(HxWebView.class)) {
                                    pf.setAccessible(true);
                                    webview = (HxWebView) pf.get(page);
                                    // Text zoom 100 fixes web content at 100 percent, so the
                                    // system font-size setting does not scale pages.
                                    if (webview != null) webview.getSettings().setTextZoom(100);
                                    break;
                                }
                            }
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    // Only the first WebPage field is examined, whether or not a web view was
                    // found in it.
                    break;
                }
            }
        }

        // Same approach, but the HxWebView field is looked up directly on the activity.
        if (activity instanceof RemoteActivity) {
            WebView webview = null;
            Field[] fields = activity.getClass().getDeclaredFields();
            for (Field f : fields) {
                if (f.getType().equals(HxWebView.class)) {
                    f.setAccessible(true);
                    try {
                        webview = (HxWebView) f.get(activity);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    if (webview != null) webview.getSettings().setTextZoom(100);
                    break;
                }
            }
        }
    }


    /**
     * Initializes without config: context, lifecycle callbacks and stored values are set up, but
     * analytics, update and host settings keep their earlier values.
     */
    public void init(Application application) {
        this.initialize(application, null);
    }

    public void init(Application application, FmBaseConfig config) {
        this.initialize(application, config);
    }

    /**
     * Changes the flag only; a Countly instance that is already running keeps the logging mode set
     * in initialize.
     */
    public void enableDebug(boolean debug) {
        this.debugEnabled = debug;
    }

    public boolean isEnableDebug() {
        return debugEnabled;
    }

    @Override
    public void recordEvent(Context context, String key, Map<String, Object> map) {
        if (this.analyticEnabled && this.analyticsListener != null) {
            this.analyticsListener.recordEvent(context, key, map);
        }
    }

    public String getBusinessHost() {
        return businessHost;
    }

    /**
     * Prefers ty_token and falls back to wkjy_token when it is empty, removing every Bearer prefix
     * text from the stored value. Needs the context set by init.
     */
    public String getBusinessToken() {
        String token = FmStorageManager.read(context, "ty_token").replace("Bearer ", "");
        if (FmStringUtil.isNullOrEmpty(token)) {
            return FmStorageManager.read(context, "wkjy_token").replace("Bearer ", "");
        }
        return token;
    }

    public Handler getHandler() {
        return this.handler;
    }

    /**
     * Single-listener form; the second listener is null and skipped.
     */
    public void requestMarketUrl(String configUrl, IFemasInitListener listener) {
        this.fetchMarketUrl(configUrl, listener, null);
    }

    public void requestMarketUrl(String configUrl, IFemasInitListener listener1, IFemasInitListener listener2) {
        this.fetchMarketUrl(configUrl, listener1, listener2);
    }

    /**
     * Closes the current socket before starting again with the URL from manifest meta-data, or a
     * built-in default when that is absent; needs the context from init.
     */
    public synchronized void initStatisticsConnect() {
        closeWebSocket();
        this.webSocket.start(FmSystemInfoUtil.getAppMetaString(this.context, "FEMAS_STATISTICS_URL", "ws://192.168.133.57:8075/wukong-push"), this.context);
    }

    /**
     * Cancels the pending task and zeroes both fields, which also disarms the check made on
     * activity start.
     */
    public void clearTradeOnlineTimer() {
        this.getHandler().removeCallbacks(this.tradeTimeUpTask);
        this.tradeOnlineDuration = 0;
        this.tradeStartTime = 0L;
        DebugLog.log(logTag, "交易时长clearTimers");
    }

    /**
     * Takes a duration in milliseconds. A positive value restarts the countdown from now, except
     * when isFastOperate reports a quick repeat with the same duration, in which case the running
     * timer is kept; zero or a negative value clears it. Example: with 60000 armed, a quick second
     * 60000 is ignored, but 30000 restarts the countdown at 30000.
     */
    public void setTradeOnlineTimer(int tradeOnlineTime) {
        boolean isFastOperate = FmSystemInfoUtil.isFastOperate() && this.tradeOnlineDuration == tradeOnlineTime;
        if (tradeOnlineTime > 0 && !isFastOperate) {
            // Removing first leaves only one pending task after re-arming.
            this.getHandler().removeCallbacks(this.tradeTimeUpTask);
            this.tradeOnlineDuration = tradeOnlineTime;
            this.tradeStartTime = System.currentTimeMillis();
            this.getHandler().postDelayed(this.tradeTimeUpTask, this.tradeOnlineDuration);
            DebugLog.log(logTag, "交易时长setOnlineTimer: " + this.tradeOnlineDuration);
        } else if (tradeOnlineTime <= 0) {
            this.clearTradeOnlineTimer();
        }
    }

    /**
     * Builds a new client and service on every call. Interceptors run in the order they were
     * added, so the body-level logger sees the request after RequestInterceptor has changed it.
     * Retrofit requires a trailing slash on the base URL, so one is appended; an empty or null URL
     * is passed through and Retrofit throws.
     */
    public <T> T retrofitApi(String baseUrl, Class<T> tClass) {
        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor(FemasBaseApi::logHttp);
        RequestInterceptor headerInterceptor = new RequestInterceptor();
        logInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .addInterceptor(headerInterceptor)
                .addInterceptor(logInterceptor).build();

        if (!TextUtils.isEmpty(baseUrl) && !baseUrl.endsWith("/")) baseUrl += "/";
        return new Retrofit.Builder().baseUrl(baseUrl).client(client)
                .addConverterFactory(GsonConverterFactory.create()).build().create(tClass);
    }

    /**
     * Inner, non-static class, so it can read the outer countlyEnabled flag and call the outer
     * timer and settings helpers.
     */
    class FemasActivityCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle outState) {
            DebugLog.log(logTag, "onActivityCreated: " + activity + " / " + activity.getTaskId());

            // Countly hooks run only when a key was configured.
            if (FemasBaseApi.this.countlyEnabled) Countly.onCreate(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            DebugLog.log(logTag, "onActivityDestroyed: " + activity + " / " + activity.getTaskId());
        }

        @Override
        public void onActivityPaused(Activity activity) {
            DebugLog.log(logTag, "onActivityPaused: " + activity + " / " + activity.getTaskId());
        }

        @Override
        public void onActivityResumed(Activity activity) {
            DebugLog.log(logTag, "onActivityResumed: " + activity + " / " + activity.getTaskId());
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            DebugLog.log(logTag, "onActivitySaveInstanceState: " + activity + " / " + activity.getTaskId());
        }

        @Override
        public void onActivityStarted(Activity activity) {
            DebugLog.log(logTag, "onActivityStarted: " + activity + " / " + activity.getTaskId());
            if (FemasBaseApi.this.countlyEnabled) Countly.sharedInstance().onStart(activity);
            // postDelayed counts uptime, which pauses in deep sleep, while this check uses
            // wall-clock time, so an expired session is still broadcast when an activity starts.
            checkTradeTimeUp(activity);

            applyActivitySettings(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            DebugLog.log(logTag, "onActivityStopped: " + activity + " / " + activity.getTaskId());
            if (FemasBaseApi.this.countlyEnabled) Countly.sharedInstance().onStop();
        }
    }
}
