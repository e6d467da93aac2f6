/*
 * Calls the three page plugins the way a page would, through EstarTestSupport. Each call names a
 * plugin class, a numeric function code, a data string and a callback id, and its reply is a
 * "true|..." or "false|..." string read back by that id. Every test starts the SDK and opens the
 * page first, and grants entitlement per contract through StarApiAndroid. The tests check both the
 * JSON the plugins send and the subscription state left in EsDataApi. Quote pushes are simulated
 * by posting a QuoteEvent and pumping. Further tests cover dropping old subscriptions, strict
 * mode, per-contract throttling and the paths taken without entitlement.
 */
package com.talsaza.femas.estar.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.star.mobile.StarApiAndroid;
import com.talsaza.femas.estar.EstarTestSupport;
import com.talsaza.femas.estar.api.FemasEstarApi;
import com.zenbenia.data.api.EsDataApi;
import com.zenbenia.data.api.event.QuoteEvent;
import com.zenbenia.data.quote.bean.QuoteField;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EsPluginsPageTest {
    private static final String GC = "COMEX|F|GC|2412";
    private static final String HSI = "HKEX|F|HSI|2409";
    /**
     * This JSON object is left unclosed, so callers append either "}" or more fields followed by
     * "}".
     */
    private static final String GC_ID = "{\"InstrumentID\":\"" + GC + "\"";
    /**
     * The reply history requests get when the contract has no entitlement.
     */
    private static final String NO_PERMISSION = "false|无该合约行情权限";
    private EstarTestSupport t;

    @Before
    public void setUp() throws Exception {
        t = new EstarTestSupport();
        t.start();
        t.openPage();
    }

    @After
    public void tearDown() throws Exception {
        EstarTestSupport.close();
    }

    /** The SDK's quote push (event 32) for a contract. */
    private void push(String contractNo) {
        QuoteEvent.Builder b = new QuoteEvent.Builder(32);
        b.setContractNo(contractNo);
        EventBus.getDefault().post(b.buildEvent());
        // Pumping lets the plugins handle the posted event before the test counts replies.
        t.pump();
    }

    /**
     * Function 1005 takes a uid/pwd JSON object; one second of looper time is advanced so a reply
     * scheduled on the main looper arrives before it is read.
     */
    private String login(String data, String id) {
        t.call(EsListPlugin.class, "1005", data, id);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return t.result(id);
    }

    @Test
    public void listPluginPlatesContractsQuotesAndLogin() {
        // Function 1001 with empty data replies with the plates as a JSON array.
        t.call(EsListPlugin.class, "1001", "", "p");
        assertEquals("true|[{\"plateNo\":\"11\",\"parentPlateNo\":\"1\",\"plateName\":\"贵金属\"},"
                + "{\"plateNo\":\"12\",\"parentPlateNo\":\"1\",\"plateName\":\"股指\"}]", t.result("p"));
        // Function 1002 takes a plate name as its data and lists that plate's contracts.
        t.call(EsListPlugin.class, "1002", "贵金属", "c");
        assertEquals("true|[{\"contractNo\":\"" + GC + "\",\"contractName\":\"黄金2412\",\"commodityNo\":\"COMEX|F|GC\"}]",
                t.result("c"));

        // Entitlement must come before subscribing; without it function 1003 stays silent, as the
        // last test shows.
        StarApiAndroid.S_GrantPermission(GC);
        // Function 1003 takes a JSON array of contract numbers and replies with snapshot fields,
        // some quoted as strings and some as bare numbers.
        t.call(EsListPlugin.class, "1003", "[\"" + GC + "\"]", "s");
        String quote = t.result("s");
        for (String field : new String[]{"\"lastPrice\":\"2359.4\"", "\"preSettlePrice\":\"2350.0\"",
                "\"upLimit\":\"9.4\"", "\"fluctuation\":\"0.40\"", "\"Position\":152880",
                "\"DayPositionOnChange\":580", "\"TradeVolume\":8420", "\"priceTick\":1"}) {
            assertTrue(quote, quote.contains(field));
        }
        // Function 1004 unsubscribes, so EsDataApi then holds no snapshot for GC.
        t.call(EsListPlugin.class, "1004", "", "u");
        assertNull(EsDataApi.getSnapshot(GC));

        assertEquals("false|账号或密码错误", login("{\"uid\":\"Q10001\",\"pwd\":\"bad\"}", "l1"));
        assertEquals("true|操作成功", login("{\"uid\":\"Q10001\",\"pwd\":\"q123456\"}", "l2"));
        // Function 1007 reports the login state, and function 1006 logs out; after logout the
        // state reply carries a false prefix as well as false.
        t.call(EsListPlugin.class, "1007", "", "s1");
        assertEquals("true|true", t.result("s1"));
        t.call(EsListPlugin.class, "1006", "", "o");
        assertEquals("true|登出成功", t.result("o"));
        t.call(EsListPlugin.class, "1007", "", "s2");
        assertEquals("false|false", t.result("s2"));
    }

    @Test
    public void contractPluginQuoteMinutesKlinesAndTapeDetail() {
        StarApiAndroid.S_GrantPermission(GC);
        // The bean shows "--" for a missing limit, as derived in EsDataApiTest.
        t.call(EsContractPlugin.class, "1001", GC_ID + "}", "q");
        String bean = t.result("q");
        assertTrue(bean, bean.contains("\"name\":\"" + GC + "\",\"price\":\"2359.4\",\"bidPrice1\":\"2359.3\","
                + "\"askPrice1\":\"2359.5\""));
        assertTrue(bean, bean.contains("\"upperLimit\":\"--\"") && bean.contains("\"updateTime\":\"10:05:00\""));

        // Asking for two days yields two replies under one id in no fixed order, so today's is
        // picked as the reply that contains today's trade date.
        t.call(EsContractPlugin.class, "1002", GC_ID + ",\"requestDaysNum\":2}", "m");
        List<String> minutes = t.results("m", 2);
        String today = minutes.get(0).contains("20240702") ? minutes.get(0) : minutes.get(1);
        // Reference comparison works here because today is always one of the two list elements.
        String earlier = minutes.get(0) == today ? minutes.get(1) : minutes.get(0);
        // Splitting on "timestamp" gives one piece more than there are occurrences, so 241 pieces
        // means 240 minute entries.
        assertTrue(today, today.contains("\"pointNum\":2") && today.split("\"timestamp\"").length == 241);
        assertTrue(earlier, earlier.contains("\"tradeDate\":\"20240701\"") && !earlier.contains("20240702"));

        t.call(EsContractPlugin.class, "1003", GC_ID + ",\"klineType\":6}", "k");
        String klines = t.result("k");
        // For klineType 6 there are six bars (seven pieces), and the latest bar's open, high, low
        // and close are checked.
        assertTrue(klines, klines.split("\"close\"").length == 7
                && klines.contains("\"tradingDay\":\"2024-07-02\",\"open\":\"2351.0\",\"high\":\"2362.4\","
                + "\"low\":\"2349.1\",\"close\":\"2359.4\""));

        t.call(EsContractPlugin.class, "1004", GC_ID + ",\"queryAmount\":3}", "d");
        String rows = t.result("d");
        assertTrue(rows, rows.contains("{\"price\":\"2359.4\",\"openInterest\":\"3\",\"blockVolume\":\"3\","
                + "\"updateTime\":\"10:05:00\",\"tradingDay\":\"20240702\",\"nature\":\"双开\"}"));
        // queryAmount 3 yields three rows: four pieces when split on "nature".
        assertEquals(4, rows.split("\"nature\"").length);

        // Function 1005 unsubscribes this plugin, and an empty object sent to 1001 gets no reply.
        t.call(EsContractPlugin.class, "1005", "", "u");
        assertNull(EsDataApi.getSnapshot(GC));
        t.call(EsContractPlugin.class, "1001", "{}", "none");
        assertTrue(t.silent("none"));
    }

    @Test
    public void quotePluginFiveLevels() {
        StarApiAndroid.S_GrantPermission(GC);
        t.call(EsQuotePlugin.class, "1001", "{\"contractCode\":\"GC2412\",\"plateNo\":\"11\"}", "f");
        String levels = t.result("f");
        // Five level objects with numeric values, best level first on both sides.
        assertTrue(levels, levels.startsWith("true|[{\"buyPrice\":2359.3,\"sellPrice\":2359.5,\"buyQty\":12,"
                + "\"sellQty\":7},") && levels.endsWith("{\"buyPrice\":2358.9,\"sellPrice\":2359.9,\"buyQty\":9,\"sellQty\":18}]"));
        t.call(EsQuotePlugin.class, "1002", "", "u");
        assertNull(EsDataApi.getSnapshot(GC));

        // an ask side of fewer than five levels is sent with the missing ones as zeros
        QuoteField level = new QuoteField(1, BigInteger.ONE);
        StringBuilder thin = new StringBuilder();
        // Called directly with a hand-built book of five bid levels (price 1, qty 1) and a single
        // ask level, so the fifth entry pairs buy 1.0/1 with sell 0.0/0.
        EsQuotePlugin.invokeFiveLock(new EsQuotePlugin(), (ok, r) -> thin.append(ok).append(r), (byte) 0, null,
                new QuoteField[][]{{level, level, level, level, level}, {level}});
        assertTrue(thin.toString(), thin.toString().endsWith("{\"buyPrice\":1.0,\"sellPrice\":0.0,\"buyQty\":1,\"sellQty\":0}]"));
    }

    @Test
    public void newSubscriptionDropsOldOnesAndStrictModeUnsubscribesOrphanPushes() {
        StarApiAndroid.S_GrantPermission(GC);
        StarApiAndroid.S_GrantPermission(HSI);
        t.call(EsContractPlugin.class, "1001", GC_ID + "}", "a");
        // Subscribing HSI through the list plugin drops the contract plugin's GC subscription, so
        // a later GC push leaves "a" at its single initial reply.
        t.call(EsListPlugin.class, "1003", "[\"" + HSI + "\"]", "b");
        assertNull("old contract unsubscribed", EsDataApi.getSnapshot(GC));
        push(GC);
        assertEquals(1, t.count("a"));

        // Subscribed directly through EsDataApi, with no plugin waiting: in strict mode the push
        // unsubscribes GC, so unSubQuote finds nothing and returns 0; with strict mode off the
        // subscription survives and it returns 1.
        EsDataApi.subQuote(GC);
        push(GC);
        assertEquals("strict mode unsubscribes a push nobody waits for", 0, EsDataApi.unSubQuote(GC));
        FemasEstarApi.getInstance().setStrictMode(false);
        EsDataApi.subQuote(GC);
        push(GC);
        assertEquals(1, EsDataApi.unSubQuote(GC));
        assertEquals(1, t.count("a"));
    }

    @Test
    public void listUpdatesAreThrottledPerContractFor500ms() throws Exception {
        StarApiAndroid.S_GrantPermission(GC);
        t.call(EsListPlugin.class, "1003", "[\"" + GC + "\"]", "s");
        // The push comes within 500 ms of the subscribe reply, so it is suppressed and the count
        // stays 1.
        push(GC);
        assertEquals(1, t.count("s"));
        t.call(EsListPlugin.class, "1002", "贵金属", "c");
        push(GC);
        assertEquals("a plate change lifts the throttle", 2, t.count("s"));
        // After 520 ms the first push passes and the second, right behind it, is suppressed again,
        // so the count rises only to 3.
        Thread.sleep(520);
        push(GC);
        push(GC);
        assertEquals(3, t.count("s"));
    }

    @Test
    public void withoutEntitlementHistoryReportsNoPermissionAndQuotesAreDropped() {
        // With no grant, the history functions reply NO_PERMISSION, while all three quote requests
        // get no reply and leave no snapshot.
        t.call(EsContractPlugin.class, "1003", GC_ID + ",\"klineType\":6}", "k");
        assertEquals(NO_PERMISSION, t.result("k"));
        t.call(EsContractPlugin.class, "1002", GC_ID + "}", "m");
        assertEquals(NO_PERMISSION, t.result("m"));
        t.call(EsContractPlugin.class, "1001", GC_ID + "}", "q");
        t.call(EsListPlugin.class, "1003", "[\"" + GC + "\"]", "s");
        t.call(EsQuotePlugin.class, "1001", "{\"contractCode\":\"" + GC + "\",\"plateNo\":\"\"}", "f");
        assertTrue(t.silent("q") && t.silent("s") && t.silent("f"));
        assertNull(EsDataApi.getSnapshot(GC));
    }
}
