package com.talsaza.femas.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowManager;

import com.talsaza.femas.common.bean.FmBaseConfig;
import com.talsaza.femas.common.bean.LinkConfig;
import com.talsaza.femas.common.manager.FmBroadcastManager;
import com.talsaza.femas.common.manager.FmStorageManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.syvarel.hybridx.HybridActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ly.count.android.sdk.Countly;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import retrofit2.Call;

/** FemasBaseApi is instrumented so that its wall-clock reads follow Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talsaza.femas.common.api")
public class FemasBaseApiTest {
    private final MockWebServer server = new MockWebServer();
    private final FemasBaseApi api = FemasBaseApi.getInstance();
    private Application app;
    /**
     * Last value passed to onSuccess. It is volatile because a callback thread writes it.
     */
    private volatile Object body;

    @Before
    public void setUp() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        api.clearTradeOnlineTimer();
        server.shutdown();
    }

    private static void idle(long ms) {
        // Advances the main looper clock by ms and runs every task that comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Registers a receiver for one action through FmBroadcastManager. The returned list grows as
     * broadcasts arrive.
     */
    private List<String> listen(String action) {
        List<String> got = new ArrayList<>();
        FmBroadcastManager.listen(app, new String[]{action}, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction());
            }
        });
        return got;
    }

    @Test
    public void initStoresChannelRegistersOnceStartsCountly_analyticsOnlyWhenEnabled() {
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // metaData is null when the manifest declares none.
        if (info.metaData == null) info.metaData = new Bundle();
        info.metaData.putString("APK_CHANNEL", "store9");
        List<String> events = new ArrayList<>();
        FmBaseConfig on = new FmBaseConfig.Builder().countlyKey("key1").isEnableAnalytic(true)
                .analyticsListener((context, key, map) -> events.add(key)).build();

        api.init(app, on);
        // The second init checks that the lifecycle callbacks are registered only once.
        api.init(app, on);

        assertEquals("store9", FmStorageManager.read(app, "FEMASAPP_APK_CHANNEL"));
        assertEquals("store9", FmStorageManager.read(app, "APK_CHANNEL"));
        // Only checks that the stored type is one of the two values.
        assertTrue(Arrays.asList("0", "1").contains(FmStorageManager.read(app, "MARKET_LINK_TYPE")));
        // Counts FemasActivityCallbacks in the Application's lifecycle callback list, read by
        // reflection; two inits leave exactly one.
        List<?> callbacks = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks");
        int ours = 0;
        for (Object cb : callbacks) if (cb instanceof FemasBaseApi.FemasActivityCallbacks) ours++;
        assertEquals(1, ours);
        assertTrue(Countly.sharedInstance().isInitialized());

        api.recordEvent(app, "open", Collections.singletonMap("k", "v"));
        // A config without isEnableAnalytic(true) turns analytics off, so the later event never
        // reaches the listener.
        api.init(app, new FmBaseConfig.Builder().analyticsListener((context, key, map) -> events.add(key)).build());
        api.recordEvent(app, "ignored", null);
        assertEquals(Collections.singletonList("open"), events);
    }

    @Test
    public void hybridActivityStartAppliesScreenAndLanguage_catchesTradeTimeLapsedAsleep() {
        api.init(app);
        FmStorageManager.setItem(app, "isKeepScreenOn", "true");
        FmStorageManager.setItem(app, "appLanguage", "fr");
        List<String> got = listen("TRADE_ONLINE_TIME_UP");
        api.setTradeOnlineTimer(1000);
        api.getHandler().removeCallbacksAndMessages(null); // the tick is lost while the device sleeps
        idle(1500);
        assertEquals(0, got.size());

        // Starting a HybridActivity applies the stored screen-on flag and language. The 1000 ms
        // deadline passed at 1500 ms, so the start sends TIME_UP once.
        HybridActivity activity = Robolectric.buildActivity(HybridActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("fr", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(1, got.size());
    }

    @Test
    public void requestMarketUrlKeepsOneLinkByWeight() throws Exception {
        // Only b has a non-zero weight, so it is the one link kept.
        server.enqueue(new MockResponse().setBody("{\"name\":\"m1\",\"link\":[{\"url\":\"a\",\"weight\":0},"
                + "{\"url\":\"b\",\"weight\":5},{\"url\":\"c\",\"weight\":0}]}"));
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        // Both callbacks receive the same JSON, with the link array replaced by the chosen object.
        api.requestMarketUrl(server.url("/cfg/market.json").toString(), got::add, got::add);

        JSONObject first = new JSONObject(got.poll(5, TimeUnit.SECONDS));
        assertEquals(first.toString(), got.poll(5, TimeUnit.SECONDS));
        assertEquals("m1", first.getString("name"));
        assertEquals("b", first.getJSONObject("link").getString("url"));
        // The request adds a query to the given URL.
        assertTrue(server.takeRequest().getPath().startsWith("/cfg/market.json?"));
    }

    @Test
    public void requestMarketUrlWithoutWeightsOrFailingGivesAnyLinkOrEmpty() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"link\":[{\"url\":\"a\"},{\"url\":\"b\",\"weight\":0}]}"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"link\":[]}"));
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        String url = server.url("/m.json").toString();

        // With one weight missing and the other zero, either link may come back.
        api.requestMarketUrl(url, got::add);
        String link = new JSONObject(got.poll(5, TimeUnit.SECONDS)).getJSONObject("link").getString("url");
        assertTrue(link.equals("a") || link.equals("b"));
        api.requestMarketUrl(url, got::add);
        // A 500 delivers "" even though the body parses.
        assertEquals("", got.poll(5, TimeUnit.SECONDS));
        api.requestMarketUrl("no url", got::add, got::add);
        // poll without a timeout: for an invalid URL both callbacks run before requestMarketUrl
        // returns.
        assertEquals(Arrays.asList("", ""), Arrays.asList(got.poll(), got.poll()));
    }

    /**
     * Wraps the call in FmFundRequest and records the callback order. The latch opens on success
     * or on failure, and the wait is bounded at 5 s.
     */
    private <T> List<String> run(Call<T> call) throws InterruptedException {
        List<String> steps = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(1);
        new FmFundRequest<>(call, new FmFundCallBack<T>() {
            public void beforeRequest() { steps.add("before"); }
            public void onResponse() { steps.add("response"); }
            public void onSuccess(Call<T> c, T t) { steps.add("success"); body = t; done.countDown(); }
            public void onFailure(Call<T> c, Throwable t) { steps.add("failure"); done.countDown(); }
        }).enqueue();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return steps;
    }

    @Test
    public void businessApiSendsTokenAndCallsBackInOrder() throws Exception {
        api.init(app);
        // The stored token is sent as the Authorization header exactly as written.
        FmStorageManager.setItem(app, "ty_token", "Bearer tok1");
        server.enqueue(new MockResponse().setBody("{\"link\":[{\"url\":\"https://x\",\"weight\":2}]}"));
        // A base URL without a trailing slash still resolves to /biz/acme/....
        BusinessApi biz = api.retrofitApi(server.url("/biz").toString(), BusinessApi.class);

        assertEquals(Arrays.asList("before", "response", "success"), run(biz.getLinkConfig("acme")));
        assertEquals("https://x", ((LinkConfig) body).getLink().get(0).getUrl());
        RecordedRequest req = server.takeRequest();
        assertEquals("/biz/acme/link_config.json", req.getPath());
        assertEquals("Bearer tok1", req.getHeader("Authorization"));
    }

    @Test
    public void businessApiNon2xxFailsAndTokenFallsBack() throws Exception {
        api.init(app);
        // An empty ty_token falls back to wkjy_token.
        FmStorageManager.setItem(app, "ty_token", "");
        FmStorageManager.setItem(app, "wkjy_token", "Bearer tok2");
        server.enqueue(new MockResponse().setResponseCode(404).setBody("{}"));
        BusinessApi biz = api.retrofitApi(server.url("/biz/").toString(), BusinessApi.class);

        // A 404 still calls onResponse, then onFailure instead of onSuccess.
        assertEquals(Arrays.asList("before", "response", "failure"), run(biz.getEventPics("fund")));
        RecordedRequest req = server.takeRequest();
        assertEquals("POST /biz/fund/service/key/eventService/getEventPics", req.getMethod() + " " + req.getPath());
        assertEquals("Bearer tok2", req.getHeader("Authorization"));
    }

    @Test
    public void tradeTimerSendsTimeUpWhenDue() {
        api.init(app);
        List<String> got = listen("TRADE_ONLINE_TIME_UP");
        api.setTradeOnlineTimer(60000);
        // Fires at exactly 60000 ms: nothing at 59999, one event after one more millisecond.
        idle(59999);
        assertEquals(0, got.size());
        idle(1);
        assertEquals(1, got.size());
    }

    @Test
    public void tradeTimerClearZeroAndQuickRepeat() {
        api.init(app);
        List<String> got = listen("TRADE_ONLINE_TIME_UP");
        api.setTradeOnlineTimer(1000);
        // Clearing cancels the pending deadline.
        api.clearTradeOnlineTimer();
        idle(2000);
        api.setTradeOnlineTimer(1000);
        // Setting 0 also cancels the pending deadline.
        api.setTradeOnlineTimer(0);
        idle(2000);
        assertEquals(0, got.size());

        // The same value again within 500 ms keeps the first start.
        api.setTradeOnlineTimer(1000);
        idle(400);
        // Ignored because it repeats the same value 400 ms in. The event fires at 1000 ms from the
        // first start (400 + 600); a restart would have moved it to 1400 ms.
        api.setTradeOnlineTimer(1000);
        idle(600);
        assertEquals(1, got.size());
    }
}
