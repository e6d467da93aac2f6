/*
 * Drives DeepSupervisePlugin the way a page does: it calls the HybridX JavaScript bridge of a real
 * HybridActivity and parses the onHybridResult script evaluated on its web view. The actions used
 * are 1001 for the Wi-Fi MAC, 1002 to check permissions, 1003 to request them and 2001 to collect
 * data for an alias id. setUp enables analytics and keeps every event map, so tests can check what
 * a collection reports. Permissions and the Wi-Fi connection info are set on Robolectric shadows
 * before each call.
 */
package com.talsaza.femas.deep.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.bean.FmBaseConfig;
import com.talsaza.femas.deep.R;
import com.talsaza.femas.deep.util.MacUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.syvarel.hybridx.HybridActivity;
import org.syvarel.hybridx.IdRes;
import org.syvarel.hybridx.WebPage;
import org.syvarel.hybridx.views.HxWebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Every job runs from the page: HybridX.callPlugin on HybridActivity's WebPage. */
@RunWith(RobolectricTestRunner.class)
public class DeepSupervisePluginTest {
    /**
     * The phone-number permission forms one group and these four network and location permissions
     * form the other; a request covers all five, phone first.
     */
    private static final String PHONE = Manifest.permission.READ_PHONE_NUMBERS;
    private static final String[] LOCATION = {Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Matches a trailing onHybridResult("id",bool,"text") call; group 3 keeps its quotes so it can
     * be read back as a JSON string.
     */
    private static final Pattern RESULT = Pattern.compile("onHybridResult\\(\"(\\w+)\",(true|false),(\".*\")\\)$");

    private Application app;
    private HybridActivity activity;
    private HxWebView web;
    private WebPage.Bridge js;
    private int calls;
    /**
     * Filled by the analytics listener with one map per reported event.
     */
    private final List<Map<String, Object>> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Analytics are enabled with a listener that adds each event map to events.
        FemasBaseApi.getInstance().init(app, new FmBaseConfig.Builder().isEnableAnalytic(true)
                .analyticsListener((context, key, map) -> events.add(map)).build());
        activity = Robolectric.buildActivity(HybridActivity.class, new Intent(app, HybridActivity.class)
                .putExtra("uri", "index.html").putExtra("options", "{}")).setup().get();
        // The WebPage is the second child of the page container, its first child is the HxWebView,
        // and the bridge is that view's HybridX interface.
        WebPage page = (WebPage) ((ViewGroup) activity.findViewById(IdRes.pageContainer)).getChildAt(1);
        web = (HxWebView) page.getChildAt(0);
        js = (WebPage.Bridge) shadowOf(web).getJavascriptInterface("HybridX");
    }

    /** Calls the plugin from the page and returns {success, result}, waiting for collectors that answer later; null when none comes. */
    private Object[] call(String action, String data) throws Exception {
        // A fresh callback id per call, so a result left over from an earlier call is never taken
        // for this one.
        String id = "c" + (++calls);
        js.callPlugin(DeepSupervisePlugin.class.getName(), action, data, id);
        // Up to 500 rounds of idling plus 10 ms sleeps, about five seconds, leave time for
        // collectors that answer later.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Matcher m = RESULT.matcher(String.valueOf(shadowOf(web).getLastEvaluatedJavascript()));
            if (m.find() && m.group(1).equals(id)) {
                // Wrapping the quoted text in brackets lets JSONArray unescape it as a plain
                // string.
                return new Object[]{Boolean.parseBoolean(m.group(2)), new JSONArray("[" + m.group(3) + "]").getString(0)};
            }
            // For action 1003 a single idle is enough, and a missing result returns null.
            if ("1003".equals(action)) {
                return null;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no result for " + action);
    }

    private JSONObject collect(String aliasId) throws Exception {
        Object[] result = call("2001", aliasId);
        assertEquals(true, result[0]);
        return new JSONObject((String) result[1]);
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    private void grantAll() {
        grant(PHONE);
        grant(LOCATION);
    }

    private void setWifiMac(String mac) {
        // Replaces the shadow WifiManager's connection info, so action 1001 and collection both
        // see this MAC.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void macActionReturnsTheWifiMac() throws Exception {
        setWifiMac("a4:5e:60:c2:19:07");
        Object[] result = call("1001", null);
        assertEquals(true, result[0]);
        assertEquals("a4:5e:60:c2:19:07", result[1]);
    }

    @Test
    public void placeholderWifiMacFallsThroughToTheNextSteps() {
        // 02:00:00:00:00:00 is the placeholder MAC Android reports in place of the real one.
        setWifiMac("02:00:00:00:00:00");
        HashMap<String, Object> steps = new HashMap<>();
        // MacUtil records each step in steps: the placeholder is kept under getWifiMac, the wlan0
        // step is still tried, and the result is either empty or twelve lowercase hex digits with
        // no colons.
        String mac = MacUtil.getMacAddress(app, null, steps);
        assertEquals("02:00:00:00:00:00", steps.get("getWifiMac"));
        assertTrue(steps.containsKey("getWlan0Mac"));
        assertTrue(mac, mac.isEmpty() || mac.matches("[0-9a-f]{12}"));
    }

    @Test
    public void permissionCheckSucceedsOnlyWithEveryPermission() throws Exception {
        grantAll();
        // With both groups granted, the check succeeds with "0".
        Object[] result = call("1002", null);
        assertEquals(true, result[0]);
        assertEquals("0", result[1]);
    }

    @Test
    public void permissionCheckFlagsTheMissingGroup() throws Exception {
        // The answer is "3" with nothing granted, "1" with only the location group, and "2" (a
        // failure) with phone granted but one location permission denied.
        assertEquals("3", call("1002", null)[1]);
        grant(LOCATION);
        assertEquals("1", call("1002", null)[1]);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        grant(PHONE);
        Object[] result = call("1002", null);
        assertEquals(false, result[0]);
        assertEquals("2", result[1]);
    }

    @Test
    public void permissionRequestAsksForAllGroupsWithCode112() throws Exception {
        // Request code 112 covers all five permissions, with the phone permission first.
        assertNull(call("1003", null));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(112, request.requestCode);
        assertEquals(PHONE, request.requestedPermissions[0]);
        assertEquals(5, request.requestedPermissions.length);
    }

    @Test
    public void permissionRequestShowsTheRationaleWhenAsked() throws Exception {
        // When Android says a rationale should be shown for the phone permission, a dialog shows
        // the rationale_perm string.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, true);
        call("1003", null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.rationale_perm), message.getText().toString());
    }

    @Test
    public void collectActionSendsDeepSuperviseJsonAndRecordsTheMac() throws Exception {
        grantAll();
        setWifiMac("a4:5e:60:c2:19:07");
        // Alias ctp gives the MAC, code -1 and info as Base64 text starting "Android@"; exactly
        // one analytics event records the same MAC under getMacAddress and the same ip.
        JSONObject json = collect("ctp");
        assertEquals("a4:5e:60:c2:19:07", json.getString("mac"));
        assertEquals(-1, json.getInt("code"));
        String info = new String(Base64.decode(json.getString("info"), Base64.NO_WRAP), StandardCharsets.UTF_8);
        assertTrue(info, info.startsWith("Android@"));
        assertEquals(1, events.size());
        assertEquals("a4:5e:60:c2:19:07", events.get(0).get("getMacAddress"));
        assertEquals(json.getString("ip"), events.get(0).get("ip"));
    }

    @Test
    public void collectWithoutPermissionsSendsNoPermissionsAndRequestsThem() throws Exception {
        // With only the phone group granted, collection fails with noPermissions, requests again
        // with code 112, and reports no event.
        grant(PHONE);
        Object[] result = call("2001", "432");
        assertEquals(false, result[0]);
        assertEquals("noPermissions", result[1]);
        assertEquals(112, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(events.isEmpty());
    }

    @Test
    public void collectorIsChosenByAliasId() throws Exception {
        grantAll();
        // Alias ids 432 and 411 give info starting "MODEL=", keyVersion "0" and code 0.
        for (String apex : new String[]{"432", "411"}) {
            JSONObject json = collect(apex);
            assertTrue(json.getString("info").startsWith("MODEL="));
            assertEquals("0", json.getString("keyVersion"));
            assertEquals(0, json.getInt("code"));
        }
        // Alias 111 gives info as a JSON string whose env is prod, and no keyVersion.
        JSONObject userApi = collect("111");
        assertEquals("prod", new JSONObject(userApi.getString("info")).getString("env"));
        assertFalse(userApi.has("keyVersion"));
        // 311, 312 and ufx in either case give six semicolon-separated fields (the -1 limit keeps
        // empty trailing fields); keyVersion is six 0/1 flags, and code is 1 when any flag is 0,
        // otherwise 0.
        for (String ufx : new String[]{"311", "312", "ufx", "UFX"}) {
            JSONObject json = collect(ufx);
            assertEquals(6, json.getString("info").split(";", -1).length);
            assertTrue(json.getString("keyVersion").matches("[01]{6}"));
            assertEquals(json.getString("keyVersion").contains("0") ? 1 : 0, json.getInt("code"));
        }
        // An empty or unmatched alias id falls back to the same Base64 "Android@" info as ctp.
        for (String ctp : new String[]{"", "4321"}) {
            JSONObject json = collect(ctp);
            assertTrue(new String(Base64.decode(json.getString("info"), Base64.NO_WRAP), StandardCharsets.UTF_8).startsWith("Android@"));
        }
    }
}
