/*
 * Drives the launcher flow under Robolectric against a local MockWebServer. setUp routes the
 * market config, the ad POST and the ad image to canned responses, and points the app's manifest
 * meta-data at that server. Each test then launches the splash, advances the main looper clock and
 * checks dialogs, started intents and stored preferences. The meta-data Bundle and the
 * FmStorageManager preferences outlive a test, so tearDown restores the Bundle from the copy taken
 * in setUp and closes the statistics WebSocket. The static helpers launch, waitFor and mainPage
 * are also used by ScreenshotsTest, which holds a LauncherTest instance as its fixture.
 */
package com.talsaza.femas.app;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.talsaza.femas.common.R;
import com.talsaza.femas.common.activity.FmUserGuideActivity;
import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.bean.FmAD;
import com.talsaza.femas.common.manager.FmStorageManager;
import com.talsaza.femas.common.util.FmSystemInfoUtil;
import com.talsaza.femas.common.view.PolicyDialog;
import com.talsaza.femas.res.Ids;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.Timeout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.syvarel.hybridx.HybridActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** The app's start run as a user runs it: launcher, policy dialog, guide, ad and main page. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /** The ad: one opaque orange pixel. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGN4n8MAAAOpAVx+02r8AAAAAElFTkSuQmCC");
    static final String MARKET = "{'config_url':'[\"http://127.0.0.1/cfg\"]','link':[{'ip_push':'push','ip_query':'query',"
            + "'ip_detail':'detail','ip_warn':'warn','weight':1}]}";

    /**
     * JUnit builds a new instance for each test, so each test gets its own server; setUp starts it
     * and tearDown shuts it down.
     */
    MockWebServer server = new MockWebServer();
    SharedPreferences prefs;
    /**
     * Copy of the meta-data taken before setUp rewrites it, so tearDown can put the shipped values
     * back.
     */
    Bundle saved;
    /**
     * Body of the ad POST. It is volatile because the dispatcher reads it on the server's thread
     * while tests write it on the test thread. The empty data list means the launch has no ad.
     */
    volatile String adJson = "{\"data\":[]}";

    /** Records what reaches the launcher's listener hooks. */
    public static class RecordingLauncher extends LauncherActivity {
        /**
         * Hook invocations in the order they arrived, compared whole by the tests.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        protected boolean onAdImageClick(String adHref) {
            calls.add("ad " + adHref);
            // Returning true reports the tap as handled; adTapGoesToOnAdImageClickWithStoredHref
            // shows that no main page opens afterwards.
            return true;
        }

        @Override
        public void onUserAgreementClick(Context context) {
            calls.add("agreement");
        }

        @Override
        public void onPrivacyPolicyClick(Context context) {
            calls.add("privacy");
        }
    }

    @Before
    public void setUp() throws Exception {
        // Requests are matched by path prefix, so query strings the client appends still match.
        // Anything unmatched gets a 404.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/market_config.json")) return new MockResponse().setBody(MARKET);
                // Only a POST under /department/ returns the ad JSON; a GET there falls through to
                // the 404.
                if (path.startsWith("/department/") && request.getMethod().equals("POST")) return new MockResponse().setBody(adJson);
                // The binary image goes through an okio Buffer so its bytes are sent unchanged.
                if (path.startsWith("/ad.png")) return new MockResponse().setBody(new Buffer().write(PNG));
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // The copy is taken before any putString, so it holds the values the app shipped with.
        saved = new Bundle(settings());
        settings().putString("FEMAS_MARKET_CONFIG_URL", server.url("/market_config.json").toString());
        settings().putString("FEMAS_BUSINESS_HOST", server.url("/").toString());
        // The same preference store the launcher reads, so tests can seed consent, version and ad
        // fields before a launch.
        prefs = FmStorageManager.getFmSharedPreferences(RuntimeEnvironment.getApplication());
        FmSystemInfoUtil.isFastOperate(); // the 500 ms click guard starts from this test's clock
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        ReflectionHelpers.callInstanceMethod(FemasBaseApi.getInstance(), "closeWebSocket"); // the statistics socket
        settings().putAll(saved); // the parsed manifest outlives this test
    }

    /** The application's meta-data: tests point the settings at the local server. */
    static Bundle settings() {
        Application app = RuntimeEnvironment.getApplication();
        // Returns the live metaData Bundle of the shadowed package info, not a copy. Writes here
        // are seen by code that reads the meta-data later in the same test.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    void laterLaunch() {
        // Stores consent and the current version 1.0.0, so the launcher skips both the policy
        // dialog and the guide, and isFirstInstall in params becomes false.
        prefs.edit().putBoolean("hasShowRule", true).putString("femas_app_version", "1.0.0").apply();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about 5 s of real time. Each round runs pending
        // main-looper tasks, so results that background network threads post to the main thread
        // get handled.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idleMainLooper();
            Thread.sleep(10);
        }
        // Fails the test if the condition never became true within the polls.
        assertTrue(condition.getAsBoolean());
    }

    /** The HybridActivity intent the splash started, or null. */
    static Intent mainPage(Activity splash) {
        Intent intent = shadowOf(splash).getNextStartedActivity();
        // The class is checked only when some intent was started; null means nothing has started
        // yet.
        if (intent != null) assertEquals(HybridActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void firstLaunchAgreeShowsGuideThenMainPage() throws Exception {
        // FemasApp started FemasBaseApi with the shipped settings.
        assertEquals("http://127.0.0.1:8080/", FemasBaseApi.getInstance().getBusinessHost());
        // "official" comes from the shipped manifest, stored when the app initialised.
        assertEquals("official", FmStorageManager.read(RuntimeEnvironment.getApplication(), "APK_CHANNEL"));

        LauncherActivity splash = launch(LauncherActivity.class, null);
        // 1500 ms of looper time brings the splash to the policy dialog.
        idleMainLooper(1500, MILLISECONDS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Agreeing stores consent, broadcasts AGREE_APP_RULE and starts the guide for a result, as
        // the next asserts check.
        dialog.findViewById(Ids.confirmPositiveButton).performClick();
        assertTrue(PolicyDialog.checkPolicyRule(splash));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "AGREE_APP_RULE".equals(i.getAction())));

        ShadowActivity.IntentForResult guide = shadowOf(splash).getNextStartedActivityForResult();
        // Three guide images are passed to the guide through the extra.
        assertEquals(3, guide.intent.getIntArrayExtra(FmUserGuideActivity.PARAMS_KEY_IMAGE_RES).length);
        FmUserGuideActivity guideActivity = launch(FmUserGuideActivity.class, guide.intent);
        guideActivity.findViewById(R.id.fm_user_guide_start).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(guideActivity).getResultCode());
        assertTrue(guideActivity.isFinishing());

        // Feeds the guide's result back to the splash. Only then does the splash start
        // HybridActivity and finish.
        shadowOf(splash).receiveResult(guide.intent, Activity.RESULT_OK, null);
        Intent main = mainPage(splash);
        assertEquals("index.html", main.getStringExtra("uri"));
        assertEquals("{\"isMainPage\":true,\"topBarVisibility\":\"hidden\"}", main.getStringExtra("options"));
        // Traced: version 1.0.0 becomes versionNum 1; isFirstInstall is true because no version
        // was stored; the ip_* values and ip_config come from MARKET.
        assertEquals("{\"currentVersion\":\"1.0.0\",\"currentReleaseTime\":\"\",\"currentVersionNum\":1,\"isFirstInstall\":true,"
                + "\"platform\":\"android\",\"ip_push\":\"push\",\"ip_query\":\"query\",\"ip_config\":[\"http://127.0.0.1/cfg\"],"
                + "\"ip_detail\":\"detail\",\"ip_warn\":\"warn\"}", main.getStringExtra("params"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void statisticsSocketLogsInOnceTheUserAgrees() throws Exception {
        // A second server accepts one WebSocket upgrade and queues every text frame the app sends.
        MockWebServer stats = new MockWebServer();
        BlockingQueue<String> logins = new LinkedBlockingQueue<>();
        stats.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                logins.add(text);
            }
        }));
        stats.start();
        // Set before the launch so the app reads the test address.
        settings().putString("FEMAS_STATISTICS_URL", "ws://127.0.0.1:" + stats.getPort() + "/wukong-push");
        launch(LauncherActivity.class, null);
        idleMainLooper(1500, MILLISECONDS);
        // No request before consent: the socket is not opened while the dialog is still up.
        assertEquals(0, stats.getRequestCount());

        ShadowDialog.getLatestDialog().findViewById(Ids.confirmPositiveButton).performClick();
        idleMainLooper();
        // Waits up to 5 s because the frame arrives on the client's own thread. On a timeout poll
        // returns null and building the JSONObject fails the test.
        JSONObject login = new JSONObject(logins.poll(5, TimeUnit.SECONDS));
        assertEquals("1", login.getString("action"));
        assertEquals(FmSystemInfoUtil.getDeviceId(RuntimeEnvironment.getApplication()), login.getString("deviceId"));
        assertEquals("1.0.0", login.getString("version"));
        assertEquals(1, stats.getRequestCount());
        stats.shutdown();
    }

    @Test
    public void policyLinksReachListenerAndExitEndsTheApp() throws Exception {
        RecordingLauncher splash = launch(RecordingLauncher.class, null);
        idleMainLooper(1500, MILLISECONDS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView content = dialog.findViewById(Ids.confirmContent);
        Spanned text = (Spanned) content.getText();
        // Clicks every link span in text order. The expected list therefore also fixes the order:
        // agreement link first, then privacy.
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            span.onClick(content);
        }
        assertEquals(List.of("agreement", "privacy"), splash.calls);

        SecurityManager old = System.getSecurityManager();
        // Permits everything except System.exit, which becomes a SecurityException so the test JVM
        // keeps running and the exit status can be checked.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            dialog.findViewById(Ids.confirmNegativeButton).performClick();
            fail("退出 must end the app");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The JVM-wide manager is restored even when the assert fails, so later tests are not
            // affected.
            System.setSecurityManager(old);
        }
        // Exiting stores no consent and starts no activity.
        assertFalse(PolicyDialog.checkPolicyRule(splash));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /**
     * Seeds an ad URL and href as an earlier launch would have stored them. The launch shows no
     * dialog and loads the picture from the local server. The wait is needed because the image
     * load finishes asynchronously.
     */
    RecordingLauncher launchWithCachedAd() throws Exception {
        laterLaunch();
        prefs.edit().putString("femasAdUrl", server.url("/ad.png").toString()).putString("femasAdHref", "page.html?id=7").apply();
        RecordingLauncher splash = launch(RecordingLauncher.class, null);
        idleMainLooper(1500, MILLISECONDS);
        assertNull(ShadowDialog.getLatestDialog());
        waitFor(() -> splash.findViewById(R.id.femas_iv_ad_img).getVisibility() == View.VISIBLE);
        return splash;
    }

    @Test
    public void cachedAdCountsDownToMainPage() throws Exception {
        RecordingLauncher splash = launchWithCachedAd();
        TextView countdown = splash.findViewById(R.id.femas_tv_countdown);
        // Starts at 3 because no duration is stored. It ticks once a second: 2s at 1500 ms, no
        // main page at 2500 ms, and the main page by 3500 ms.
        assertEquals("3s 跳过", countdown.getText().toString());
        idleMainLooper(1500, MILLISECONDS);
        assertEquals("2s 跳过", countdown.getText().toString());
        idleMainLooper(1000, MILLISECONDS);
        assertNull(mainPage(splash));
        idleMainLooper(1000, MILLISECONDS);
        assertEquals("index.html", mainPage(splash).getStringExtra("uri"));
    }

    @Test
    public void skipOpensMainPageAtOnce() throws Exception {
        RecordingLauncher splash = launchWithCachedAd();
        // Tapping the countdown skips what remains of it.
        splash.findViewById(R.id.femas_tv_countdown).performClick();
        assertEquals("index.html", mainPage(splash).getStringExtra("uri"));
    }

    @Test
    public void adTapGoesToOnAdImageClickWithStoredHref() throws Exception {
        RecordingLauncher splash = launchWithCachedAd();
        splash.findViewById(R.id.femas_iv_ad_img).performClick();
        assertEquals(List.of("ad page.html?id=7"), splash.calls);
        idleMainLooper(5000, MILLISECONDS); // the hook took over: no countdown
        assertNull(mainPage(splash));
    }

    @Test
    public void withoutAdMainPageOpensAfter500ms() throws Exception {
        laterLaunch();
        LauncherActivity splash = launch(LauncherActivity.class, null);
        idleMainLooper(1900, MILLISECONDS);
        assertNull(mainPage(splash));
        idleMainLooper(100, MILLISECONDS);
        // false because laterLaunch stored the version.
        assertFalse(new JSONObject(mainPage(splash).getStringExtra("params")).getBoolean("isFirstInstall"));
    }

    @Test
    public void adResponseIsStoredForNextLaunch() throws Exception {
        // Written with single quotes, which replace turns into double quotes. The picture is
        // served by the local server.
        adJson = ("{'data':[{'id':'7','picUrl':'" + server.url("/ad.png") + "','link':'page.html','duration':5}]}").replace('\'', '"');
        laterLaunch();
        launch(LauncherActivity.class, null);
        idleMainLooper(1500, MILLISECONDS);
        // Waits on the duration because the response is stored from a background callback.
        waitFor(() -> prefs.getInt("femasAdDuration", 0) == 5);
        assertEquals(server.url("/ad.png").toString(), prefs.getString("femasAdUrl", ""));
        // The href is link plus "?id=" plus id: page.html?id=7.
        assertEquals("page.html?id=7", prefs.getString("femasAdHref", ""));
    }

    @Test
    public void guideBackStepsBackThenLeavesToMainPage() throws Exception {
        prefs.edit().putBoolean("hasShowRule", true).apply(); // consent given, version not yet stored
        LauncherActivity splash = launch(LauncherActivity.class, null);
        idleMainLooper(1500, MILLISECONDS);
        Intent guideIntent = shadowOf(splash).getNextStartedActivityForResult().intent;
        FmUserGuideActivity guide = launch(FmUserGuideActivity.class, guideIntent);
        ViewPager pager = guide.findViewById(R.id.fm_viewpager);
        View start = guide.findViewById(R.id.fm_user_guide_start);
        // Jumps straight to the last of the three pages without animation; there the start view is
        // hidden.
        pager.setCurrentItem(2, false);
        assertEquals(View.GONE, start.getVisibility());
        // Back on a later page steps one page back instead of leaving.
        guide.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, start.getVisibility());
        guide.onBackPressed();
        // The third back, made from page 0, finishes the guide with RESULT_CANCELED.
        guide.onBackPressed();
        assertTrue(guide.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(guide).getResultCode());
        // A cancelled guide still leads to the main page and stores the version, so the next
        // launch skips the guide.
        shadowOf(splash).receiveResult(guideIntent, Activity.RESULT_CANCELED, null);
        assertEquals("index.html", mainPage(splash).getStringExtra("uri"));
        assertEquals("1.0.0", prefs.getString("femas_app_version", ""));
    }

    @Test
    public void onlyTheLastGuidePageReturnsOkWhenTapped() {
        // Two guide images, so page 1 is the last.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FmUserGuideActivity.class)
                .putExtra(FmUserGuideActivity.PARAMS_KEY_IMAGE_RES, new int[]{R.drawable.fm_guide_1, R.drawable.fm_guide_2});
        FmUserGuideActivity guide = launch(FmUserGuideActivity.class, intent);
        // Lets the ViewPager create its page views before getChildAt.
        idleMainLooper();
        ViewPager pager = guide.findViewById(R.id.fm_viewpager);
        // A tap on a page other than the last does nothing.
        pager.getChildAt(0).performClick();
        assertFalse(guide.isFinishing());
        pager.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
        assertTrue(guide.isFinishing());
    }

    /** A call answering json at once, as the business API would. */
    static Call<FmAD> answer(String json) {
        // The JSON is parsed once with Gson; every call returns the same FmAD.
        FmAD ad = new Gson().fromJson(json, FmAD.class);
        return new Call<FmAD>() {
            public Response<FmAD> execute() { return Response.success(ad); }
            // Calls back at once on the caller's thread, so onADDownLoad's effects are visible on
            // the next line.
            public void enqueue(Callback<FmAD> callback) { callback.onResponse(this, Response.success(ad)); }
            public boolean isExecuted() { return true; }
            public void cancel() { }
            public boolean isCanceled() { return false; }
            public Call<FmAD> clone() { return this; }
            public Request request() { return null; }
            public Timeout timeout() { return Timeout.NONE; }
        };
    }

    void assertAd(String url, String href, int duration) {
        // Compared as one list, so a failure shows all three stored values together. The defaults
        // are "" and 3.
        assertEquals(List.of(url, href, duration), List.of(prefs.getString("femasAdUrl", ""),
                prefs.getString("femasAdHref", ""), prefs.getInt("femasAdDuration", 3)));
    }

    @Test
    public void adResponseRules() {
        settings().putString("FEMAS_BUSINESS_HOST", ""); // no call of its own during the launch
        LauncherActivity splash = launch(LauncherActivity.class, null);
        // The picture can come from adPic; with isLink '1' the href is link plus "?id=" plus id.
        splash.onADDownLoad(answer("{data:[{id:'7',adPic:'a.png',link:'page.html',isLink:'1',duration:4}]}"));
        assertAd("a.png", "page.html?id=7", 4);
        // The same picture again changes nothing.
        splash.onADDownLoad(answer("{data:[{id:'8',picUrl:'a.png',link:'other.html',duration:9}]}"));
        assertAd("a.png", "page.html?id=7", 4);
        // No link stores the id alone; no duration falls back to 3 s.
        splash.onADDownLoad(answer("{data:[{id:'8',picUrl:'b.png'}]}"));
        assertAd("b.png", "8", 3);
        // isLink '0' stores an empty href even though a link is given.
        splash.onADDownLoad(answer("{data:[{id:'9',picUrl:'c.png',link:'x.html',isLink:'0',duration:2}]}"));
        assertAd("c.png", "", 2);
        // An empty picture clears the URL and the href, and leaves the duration as it was.
        splash.onADDownLoad(answer("{data:[{id:'10',picUrl:''}]}"));
        assertAd("", "", 2);
        // A stored URL with an empty data list is cleared too; the duration still stays 2.
        prefs.edit().putString("femasAdUrl", "c.png").apply();
        splash.onADDownLoad(answer("{data:[]}"));
        assertAd("", "", 2);
    }

    /** The main page a launch with this intent opens: {uri, pageName or ""}. */
    List<String> deepLink(Intent intent) throws Exception {
        LauncherActivity splash = launch(LauncherActivity.class, intent);
        // 2000 ms is enough for the main page with no ad.
        idleMainLooper(2000, MILLISECONDS);
        Intent main = mainPage(splash);
        // optString gives "" when params has no pageName.
        return List.of(main.getStringExtra("uri"), new JSONObject(main.getStringExtra("params")).optString("pageName"));
    }

    @Test
    public void deepLinkFormsReachIndexPageName() throws Exception {
        laterLaunch();
        List<String> trade = List.of("index.html#/trade", "/trade");
        // All three forms end up as index.html#/trade with pageName /trade.
        for (String form : new String[]{"/trade", "#/trade", "trade"}) {
            assertEquals(form, trade, deepLink(new Intent().putExtra("uri", form)));
        }
        // ACTION_VIEW carrying the page as an encoded uri query parameter, here #/trade.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("femas://open?uri=%23%2Ftrade"));
        assertEquals(trade, deepLink(view));
        // The extra wins over the data; pages, other sites and a second '#' by their rules.
        assertEquals(List.of("page.html", ""), deepLink(view.putExtra("uri", "page.html")));
        // A page on another host falls back to index.html with no pageName.
        assertEquals(List.of("index.html", ""), deepLink(new Intent().putExtra("uri", "https://x.example/a")));
        // The second '#' stays in the uri, while pageName stops before it.
        assertEquals(List.of("index.html#/a#b", "/a"), deepLink(new Intent().putExtra("uri", "index.html#/a#b")));
    }
}
