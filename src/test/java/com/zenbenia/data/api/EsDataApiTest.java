/*
 * Tests EsDataApi directly against the simulated SDK, with no FemasEstarApi or plugins, reading
 * what the SDK posts through an EsEvents collector. Market data comes from the bundled
 * estar_market.json asset, or from a temporary copy named by the estar.market.file property. Using
 * the copy lets a test rewrite quotes while the SDK runs and see them pushed. The tests cover
 * startup, entitlement, values derived from snapshots and the order book, price limits, pushes
 * until unsubscribe, minute, K-line and tick history, earlier days by trade date, and quote login
 * and logout.
 */
package com.zenbenia.data.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenbenia.data.api.event.AbstractAPIEvent;
import com.zenbenia.data.api.event.HisQuoteEvent;
import com.zenbenia.data.api.event.QuoteEvent;
import com.zenbenia.data.common.bean.Contract;
import com.zenbenia.data.quote.bean.HisDetailData;
import com.zenbenia.data.quote.bean.HisQuoteData;
import com.zenbenia.data.quote.bean.KLinePeriod;
import com.zenbenia.data.quote.bean.QuoteBetData;
import com.zenbenia.data.quote.bean.QuoteField;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EsDataApiTest {

    private static final String GC = "COMEX|F|GC|2412";
    private static final String HSI = "HKEX|F|HSI|2409";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private EsEvents events;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The collector is registered before anything starts, so startup events are caught.
        events = EsEvents.register();
    }

    @After
    public void tearDown() {
        events.unregister();
        // Clearing the property sends later tests back to the bundled asset.
        System.clearProperty("estar.market.file");
    }

    @Test
    public void startUpPostsConnectAndInitOfBothStreams() throws Exception {
        // An empty SDK number returns -1. Startup then makes both streams post action 1 and then
        // 34 or 66.
        assertEquals(-1, EsDataApi.initDataAPI(app, ""));
        assertEquals(0, EsDataApi.initDataAPI(app, "SDK01"));
        assertEquals(0, EsDataApi.startUpDataAPI());
        events.await(QuoteEvent.class, 1, null);
        events.await(QuoteEvent.class, 34, null);
        events.await(HisQuoteEvent.class, 1, null);
        events.await(HisQuoteEvent.class, 66, null);
    }

    @Test
    public void quoteLookupAndSubscriptionNeedEntitlement() throws Exception {
        events.start(app);
        Contract gc = EsDataApi.getQuoteContract(GC);
        assertEquals("黄金2412", gc.getContractName());
        // An unknown contract number gives null rather than an exception.
        assertNull(EsDataApi.getQuoteContract("NYMEX|F|XX|0000"));

        // Entitlement stays in force: nothing is granted by the SDK itself.
        assertFalse(EsDataApi.hasContractPermission(gc));
        // Before the grant, subQuote returns 0. After it, an unknown contract still returns 0,
        // while GC returns 2 and HSI returns 1.
        assertEquals(0, EsDataApi.subQuote(GC));
        EsEvents.grant(GC);
        EsEvents.grant(HSI);
        assertTrue(EsDataApi.hasContractPermission(gc));
        assertEquals(0, EsDataApi.subQuote("NYMEX|F|XX|0000"));
        assertEquals(2, EsDataApi.subQuote(GC));
        assertEquals(1, EsDataApi.subQuote(HSI));

        QuoteBetData bet = new QuoteBetData(gc);
        assertEquals(2359.4, bet.getLastPrice(), 1e-9);
        // Change is last minus previous settlement: 2359.4 - 2350.0 = 9.4, and 9.4 / 2350.0 =
        // 0.40%.
        assertEquals("9.4", bet.getPriceChangeString());
        assertEquals("0.40%", bet.getPriceChangePercentageString());
        assertEquals("--", bet.getLimitUpPriceString());
        assertEquals(580, bet.getAddPositionQty().intValue());
        // Format 21 yields the time of day; elsewhere 10 yields date and minute and 20 the date
        // alone.
        assertEquals("10:05:00", EsDataApi.formatTime(bet.getTradeDay().toString(), 21));

        // Side 0 is the bid and side 1 the ask, each best level first.
        QuoteField[][] book = EsDataApi.getQuoteField(gc);
        assertEquals(2359.3, book[0][0].getPrice(), 1e-9);
        assertEquals(12, book[0][0].getQty().intValue());

        // Lookup is by commodity number, not contract, and returns one bucket per trading session;
        // an unknown commodity gives null.
        assertEquals(2, EsDataApi.getCalTimeBucketData("COMEX|F|GC", 0L).size());
        assertNull(EsDataApi.getCalTimeBucketData("NYMEX|F|XX", 0L));
        assertEquals(1, EsDataApi.unSubQuote(GC));
        // After unsubscribing there is no book for the contract.
        assertNull(EsDataApi.getQuoteField(gc));
    }

    @Test
    public void limitsAndChangeComeFromPreviousSettlement() throws Exception {
        JSONObject market = market();
        market.getJSONObject("quotes").put(HSI, new JSONObject(
                "{\"time\":\"20240702101000000\",\"preSettle\":17777,\"last\":17600,\"bid\":[[17599,3]],\"ask\":[]}"));
        useFile(market);
        events.start(app);
        EsEvents.grant(HSI);
        assertEquals(2, EsDataApi.subQuote(HSI));
        QuoteBetData bet = new QuoteBetData(EsDataApi.getQuoteContract(HSI));
        // 17777 * 1.1 = 19554.7 and 17777 * 0.9 = 15999.3, kept inside the limits on the tick grid.
        assertEquals("19554", bet.getLimitUpPriceString());
        assertEquals("16000", bet.getLimitDownPriceString());
        // 17600 - 17777 = -177, and -177 / 17777 is about -0.996%, shown as -1.00%.
        assertEquals("-177", bet.getPriceChangeString());
        assertEquals("-1.00%", bet.getPriceChangePercentageString());
        QuoteField[][] book = EsDataApi.getQuoteField(EsDataApi.getQuoteContract(HSI));
        // With one bid and an empty ask side, the unused levels are null rather than zero.
        assertNull(book[0][1]);
        assertNull(book[1][0]);
    }

    @Test
    public void changedSnapshotIsPushedUntilUnsubscribed() throws Exception {
        JSONObject market = market();
        File marketFile = useFile(market);
        events.start(app);
        EsEvents.grant(GC);
        assertEquals(2, EsDataApi.subQuote(GC));

        // Rewriting the file makes the SDK push action 32 for GC, and the change becomes 2361.0 -
        // 2350.0 = 11.0.
        market.getJSONObject("quotes").getJSONObject(GC).put("last", 2361.0);
        write(marketFile, market);
        events.await(QuoteEvent.class, 32, GC);
        assertEquals("11.0", new QuoteBetData(EsDataApi.getQuoteContract(GC)).getPriceChangeString());

        EsDataApi.unSubAllQuote();
        // Clearing first means the earlier push cannot satisfy the absence check below.
        events.got.clear();
        market.getJSONObject("quotes").getJSONObject(GC).put("last", 2340.5);
        write(marketFile, market);
        // Gives a rewrite time to be noticed; no push may arrive because nothing is subscribed.
        Thread.sleep(800);
        assertNull(events.find(QuoteEvent.class, 32, GC));
    }

    @Test
    public void historyOfSubscribedContract() throws Exception {
        events.start(app);
        Contract gc = EsDataApi.getQuoteContract(GC);
        // History also needs entitlement: without it subHisQuote returns 0 and no minutes exist,
        // and with it the data is signalled by action 64.
        assertEquals(0, EsDataApi.subHisQuote(GC));
        assertTrue(EsDataApi.getMinData(gc).isEmpty());
        EsEvents.grant(GC);
        assertEquals(1, EsDataApi.subHisQuote(GC));
        events.await(HisQuoteEvent.class, 64, GC);

        // Today's minutes span both sessions; a minute without a trade carries the last price,
        // minutes after the last trade are not valid.
        List<HisQuoteData> min = EsDataApi.getMinData(gc);
        assertEquals(240, min.size());
        assertEquals("2024-07-02 09:30", EsDataApi.formatTime(min.get(0).getDateTimeStamp(), 10));
        assertEquals(0, min.get(2).getVolume().intValue());
        assertEquals(min.get(1).getClosePrice(), min.get(2).getClosePrice(), 1e-9);
        // Minute 34 is the last one holding a trade; from minute 35 on, entries are marked
        // invalid.
        assertTrue(min.get(34).isValidity());
        assertFalse(min.get(35).isValidity());
        HisQuoteData first = min.get(0);
        HisQuoteData second = min.get(1);
        // The average price is volume-weighted over the minutes so far, recomputed here for the
        // first two.
        double avg = (first.getClosePrice() * first.getVolume().intValue()
                + second.getClosePrice() * second.getVolume().intValue())
                / (first.getVolume().intValue() + second.getVolume().intValue());
        assertEquals(avg, second.getAvgPrice(), 1e-9);

        // Arguments 0 and 500 return all six days; 1 and 2 skip the latest day and return the two
        // before it, oldest first.
        List<HisQuoteData> days = EsDataApi.getKLineData(gc, new KLinePeriod('D', 1), 0, 500);
        assertEquals(6, days.size());
        List<HisQuoteData> earlier = EsDataApi.getKLineData(gc, new KLinePeriod('D', 1), 1, 2);
        assertEquals(20240628L, earlier.get(0).getTradeDate());
        assertEquals(20240701L, earlier.get(1).getTradeDate());
        // A two-day period folds six days into three bars, each taking the extremes and the summed
        // volume of its days.
        List<HisQuoteData> twoDays = EsDataApi.getKLineData(gc, new KLinePeriod('D', 2), 0, 500);
        assertEquals(3, twoDays.size());
        assertEquals(2336.8, twoDays.get(0).getHighPrice(), 1e-9);
        assertEquals(2312.5, twoDays.get(0).getLowPrice(), 1e-9);
        assertEquals(131620, twoDays.get(0).getVolume().intValue());
        // 30-minute bars: 09:30-09:59 and 10:00-10:29 of each of the three days hold trades.
        List<HisQuoteData> halfHours = EsDataApi.getKLineData(gc, new KLinePeriod('M', 30), 0, 2);
        assertEquals("2024-07-02", EsDataApi.formatTime(halfHours.get(0).getDateTimeStamp(), 20));
        assertEquals(min.get(21).getTotalQty(), halfHours.get(0).getTotalQty());
        // Asking from beyond the six available days returns an empty list.
        assertTrue(EsDataApi.getKLineData(gc, new KLinePeriod('D', 1), 6, 5).isEmpty());

        // Ticks come newest first, and the newest raises the position by 3 over the one before.
        List<HisDetailData> ticks = EsDataApi.getDetailData(gc, 3);
        assertEquals(3, ticks.size());
        assertEquals("10:05:00", EsDataApi.formatTime(ticks.get(0).getDateTimeStamp(), 21));
        assertEquals(3, ticks.get(0).getPosition().subtract(ticks.get(1).getPosition()).intValue());
    }

    @Test
    public void earlierDaysComeOnlyAsAskedByTradeDate() throws Exception {
        events.start(app);
        Contract gc = EsDataApi.getQuoteContract(GC);
        EsEvents.grant(GC);
        // An earlier day can be requested only after subHisQuote. A day not in the data returns 0,
        // and an available one returns 1 and is signalled by action 120.
        assertEquals(0, EsDataApi.subMinQuote(GC, 20240701L));
        EsDataApi.subHisQuote(GC);
        assertEquals(0, EsDataApi.subMinQuote(GC, 20240101L));
        assertEquals(1, EsDataApi.subMinQuote(GC, 20240701L));
        events.await(HisQuoteEvent.class, 120, GC);
        // Only the earlier day was asked for, so 240 minutes come back, all of that day.
        List<HisQuoteData> days = EsDataApi.getLastMultiDayHisMinData(gc, 2);
        assertEquals(240, days.size());
        assertEquals(20240701L, days.get(0).getTradeDate());

        // Unsubscribing all history minutes leaves nothing to return.
        EsDataApi.unSubHisMinuteAll();
        assertTrue(EsDataApi.getLastMultiDayHisMinData(gc, 2).isEmpty());
    }

    @Test
    public void quoteLoginAndLogout() throws Exception {
        events.start(app);
        assertFalse(EsDataApi.isQuoteLogin());
        EsDataApi.quoteLogin("Q10001", "wrong");
        // A failed login is reported as action 122 with the server's error text, and an empty
        // password gets a different text.
        AbstractAPIEvent failed = events.await(QuoteEvent.class, 122, null);
        assertEquals("账号或密码错误", failed.getSrvErrorText());
        events.got.clear();
        EsDataApi.quoteLogin("Q10001", "");
        assertEquals("账号或密码不能为空", events.await(QuoteEvent.class, 122, null).getSrvErrorText());
        assertFalse(EsDataApi.isQuoteLogin());

        events.got.clear();
        EsDataApi.quoteLogin("Q10001", "q123456");
        // Success posts 122 with code 0 and then 33 carrying the user number. A second logout
        // returns -1 because the user is no longer logged in.
        assertEquals(0, events.await(QuoteEvent.class, 122, null).getSrvErrorCode());
        assertEquals("Q10001", events.await(QuoteEvent.class, 33, null).getUserNo());
        assertTrue(EsDataApi.isQuoteLogin());
        assertEquals(0, EsDataApi.quoteLogout());
        assertFalse(EsDataApi.isQuoteLogin());
        assertEquals(-1, EsDataApi.quoteLogout());
    }

    private JSONObject market() throws Exception {
        try (InputStream in = app.getAssets().open("estar_market.json")) {
            // The buffer is sized by available(), and the loop keeps reading because one read may
            // return fewer bytes than asked.
            byte[] bytes = new byte[in.available()];
            int n = 0;
            while (n < bytes.length) {
                n += in.read(bytes, n, bytes.length - n);
            }
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private File useFile(JSONObject market) throws Exception {
        File file = tmp.newFile("market.json");
        write(file, market);
        // Tests that call this read market data from this file instead of the bundled asset, so
        // rewriting it changes what the SDK sees.
        System.setProperty("estar.market.file", file.getAbsolutePath());
        return file;
    }

    private static void write(File file, JSONObject market) throws Exception {
        // Replaces the whole file contents each time.
        Files.write(file.toPath(), market.toString().getBytes(StandardCharsets.UTF_8));
    }
}
