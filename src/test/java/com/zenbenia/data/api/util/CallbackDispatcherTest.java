/*
 * Drives EsStarApiNotify the way its native callback would, by encoding a head string and a JSON
 * body as UTF-8 bytes. It then checks what reaches the EsEvents recorder, AddrInfoManager,
 * TradeDataManager, CodeTable and the Android log. setUp registers a fresh recorder for each test
 * and tearDown unregisters it, so one test's events do not land in another's list. Checks that an
 * event was posted go through await. Checks that an event was not posted come after a sleep or an
 * awaited event, since delivery may lag the Invoke call.
 */
package com.zenbenia.data.api.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenbenia.address.AddrInfoManager;
import com.zenbenia.data.api.EsEvents;
import com.zenbenia.data.api.callback.EsStarApiNotify;
import com.zenbenia.data.api.event.HisQuoteEvent;
import com.zenbenia.data.api.event.MonitorEvent;
import com.zenbenia.data.api.event.QuoteEvent;
import com.zenbenia.data.api.event.TradeEvent;
import com.zenbenia.data.common.bean.AddrInfo;
import com.zenbenia.data.trade.bean.TradeLoginRsp;
import com.zenbenia.data.util.EsSPHelperProxy;
import com.zenbenia.database.codetable.CodeTable;
import com.zenbenia.trade.data.TradeDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CallbackDispatcherTest {

    private Application app;
    private EsEvents events;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registered before any test code runs, so the recorder sees every event the test causes;
        // got keeps them in arrival order.
        events = EsEvents.register();
    }

    @After
    public void tearDown() {
        events.unregister();
    }

    /**
     * An answer of the library in its encoding, handed to the SDK as the library does.
     */
    private static int invoke(int src, int event, int code, String kind, String contractNo,
                              String userNo, String text, String body) {
        // The fields come in this order: source, event, error code, a fixed 0, data kind, contract
        // number, user number, an empty field, then company CO1, address ADDR1, trade API TAPI and
        // the error text. For example, invoke(81, 1, 0, "A", "", "", "", body) gives
        // "81;1;0;0;A;;;;CO1;ADDR1;TAPI;". The trade checks read CO1, ADDR1 and TAPI back from the
        // managers, so they depend on these fixed fields.
        String head = src + ";" + event + ";" + code + ";0;" + kind + ";" + contractNo + ";" + userNo
                + ";;CO1;ADDR1;TAPI;" + text;
        // The tests check the int this returns. It is 0 where the answer is posted as an event and
        // 1 where it is consumed without one (trade 83 and 84, quote 85, 86 and 15 below). A head
        // too short to split, such as "81;x", also gives 0.
        return EsStarApiNotify.getInstance().Invoke(head.getBytes(StandardCharsets.UTF_8),
                body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Used only for contains and assertEquals, so these checks need AddrInfo's equality to match
     * an address by its ip and port.
     */
    private static AddrInfo addr(String ip, int port) {
        AddrInfo addrInfo = new AddrInfo();
        addrInfo.setIp(ip);
        addrInfo.setPort(port);
        return addrInfo;
    }

    @Test
    public void eventsArePostedInTheOrderTheyCame() throws Exception {
        // Two thousand posts from one thread. Waiting for the last one and then checking every
        // index proves none was dropped or reordered, and that nothing else landed ahead of them
        // in got.
        for (int i = 0; i < 2000; i++) {
            QuoteEvent.Builder b = new QuoteEvent.Builder(32);
            b.setContractNo("C" + i);
            EsStarApiNotify.getInstance().postEvent(b.buildEvent(), false);
        }
        events.await(QuoteEvent.class, 32, "C1999");
        for (int i = 0; i < 2000; i++) assertEquals("C" + i, ((QuoteEvent) events.got.get(i)).getContractNo());
    }

    @Test
    public void quoteAndHistoryAddressesFollowConnectEvents() throws Exception {
        String quote = "{\"ip\":\"10.0.0.1\",\"port\":7001}";
        String his = "{\"ip\":\"10.0.0.2\",\"port\":7002}";
        // A source of 81 leads to a QuoteEvent and 72 to a HisQuoteEvent, both for event 1 with
        // the address as the body. Each call returns 0 because it is posted.
        assertEquals(0, invoke(81, 1, 0, "A", "", "", "", quote));
        assertEquals(0, invoke(72, 1, 0, "A", "", "", "", his));
        events.await(QuoteEvent.class, 1, null);
        events.await(HisQuoteEvent.class, 1, null);
        AddrInfoManager manager = AddrInfoManager.getInstance();
        assertTrue(manager.getQuoteAddrInfos().contains(addr("10.0.0.1", 7001)));
        assertTrue(manager.getHisQuoteAddrInfos().contains(addr("10.0.0.2", 7002)));
        // Quote and history addresses are kept in separate lists: the history address must not
        // show up among the quote ones.
        assertFalse(manager.getQuoteAddrInfos().contains(addr("10.0.0.2", 7002)));

        // The same bodies sent with event 3 and code 5 take the addresses out of both lists again.
        // The quote event's error text is then a fixed text, not the empty text from the head.
        invoke(81, 3, 5, "A", "", "", "", quote);
        invoke(72, 3, 5, "A", "", "", "", his);
        assertEquals("行情连接已断开", events.await(QuoteEvent.class, 3, null).getSrvErrorText());
        events.await(HisQuoteEvent.class, 3, null);
        assertFalse(manager.getQuoteAddrInfos().contains(addr("10.0.0.1", 7001)));
        assertFalse(manager.getHisQuoteAddrInfos().contains(addr("10.0.0.2", 7002)));
    }

    @Test
    public void tradeEventsSetStateAndHandOnData() throws Exception {
        TradeDataManager trade = TradeDataManager.getInstance();
        // On source 84, events 1, 2 and 81 move the state stored under company CO1 and user U1 to
        // "c", "d" and "t". The company comes from the fixed head field, not from an argument.
        invoke(84, 1, 0, "", "", "U1", "", "");
        assertEquals("c", trade.getTradeState("CO1", "U1"));
        invoke(84, 2, 0, "", "", "U1", "", "");
        assertEquals("d", trade.getTradeState("CO1", "U1"));
        invoke(84, 81, 0, "", "", "U1", "", "");
        assertEquals("t", trade.getTradeState("CO1", "U1"));
        TradeEvent ready = (TradeEvent) events.find(TradeEvent.class, 81, null);
        assertEquals("ADDR1", ready.getAddressNo());

        // Event 99 with kind O updates the order store and is also posted (it returns 0). Event 83
        // stores order O2 but returns 1, and the recorder never sees it.
        assertEquals(0, invoke(84, 99, 0, "O", "", "U1", "", "{\"orderNo\":\"O1\",\"orderState\":\"queued\"}"));
        assertEquals("queued", trade.getOrder("O1").getOrderState());
        assertEquals(1, invoke(84, 83, 0, "O", "", "U1", "", "{\"orderNo\":\"O2\"}"));
        assertEquals("O2", trade.getOrder("O2").getOrderNo());
        assertNull(events.find(TradeEvent.class, 83, null));
        // Event 100 with kind M stores the match under its matchNo, linked to order O1.
        assertEquals(0, invoke(84, 100, 0, "M", "", "U1", "", "{\"matchNo\":\"M1\",\"orderNo\":\"O1\",\"matchQty\":2}"));
        assertEquals("O1", trade.getMatch("M1").getOrderNo());
        // Event 84 with kind A stores the trade address under CO1, U1, ADDR1 and TAPI, all taken
        // from the head, and is not posted.
        assertEquals(1, invoke(84, 84, 0, "A", "", "U1", "", "{\"ip\":\"10.0.0.9\",\"port\":9}"));
        assertEquals(addr("10.0.0.9", 9), AddrInfoManager.getInstance().getTradeAddrInfo("CO1", "U1", "ADDR1", "TAPI"));
        assertNull(events.find(TradeEvent.class, 84, null));

        // A login answer's own error gets its text by the address number, not the quote table.
        invoke(84, 3, 0, "L", "", "U1", "", "{\"errorCode\":1}");
        TradeLoginRsp rsp = (TradeLoginRsp) events.find(TradeEvent.class, 3, null).getData();
        // The code 1 comes from the login body. The head's error code is 0 here.
        assertEquals("错误码: 1", rsp.getErrorText());
    }

    @Test
    public void codeTableSavedOnlyWhenSavingIsOnAndLoadedByVersion() throws Exception {
        // Only this test calls start(app), and the code table file checks below look in the
        // application's files directory.
        events.start(app);
        // With saving off, event 85 for version 41 must leave no es_codetable_41.json. The 300 ms
        // sleep gives an off-thread write time to appear before the absence check.
        EsSPHelperProxy.setIsSaveCodeTable(app, false);
        assertEquals(1, invoke(81, 85, 41, "", "", "", "", ""));
        Thread.sleep(300);
        assertFalse(new File(app.getFilesDir(), "es_codetable_41.json").exists());

        EsSPHelperProxy.setIsSaveCodeTable(app, true);
        assertEquals(1, invoke(81, 85, 42, "", "", "", "", ""));
        File saved = new File(app.getFilesDir(), "es_codetable_42.json");
        // Polls up to 50 times, 50 ms apart (about 2.5 s), because the file is written off the
        // test thread.
        for (int i = 0; i < 50 && !saved.exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(saved.exists());
        // Event 86 with the same version loads it. Loading also finishes off-thread, so the loaded
        // version is polled in the same way before the contents are read.
        assertEquals(1, invoke(81, 86, 42, "", "", "", "", ""));
        for (int i = 0; i < 50 && CodeTable.getInstance().getLoadedVersion() != 42; i++) {
            Thread.sleep(50);
        }
        assertTrue(CodeTable.getInstance().getLoadedData().contains("COMEX|F|GC|2412"));
        // Neither the save event nor the load event is handed on to subscribers.
        assertNull(events.find(QuoteEvent.class, 85, null));
        assertNull(events.find(QuoteEvent.class, 86, null));
    }

    @Test
    public void event15IsPushedToTheLogNotPosted() throws Exception {
        ShadowLog.clear();
        // Event 15 returns 1 and is written to the log under tag EsLog with the contract number in
        // the message. Robolectric's ShadowLog reads that log back here, and the sleep gives a
        // stray post time to show before the absence check.
        assertEquals(1, invoke(81, 15, 9, "", "COMEX|F|GC|2412", "", "verify-7", ""));
        assertTrue(ShadowLog.getLogsForTag("EsLog").get(0).msg.contains("COMEX|F|GC|2412"));
        Thread.sleep(200);
        assertNull(events.find(QuoteEvent.class, 15, null));
    }

    @Test
    public void errorTextsAreResolvedExceptMonitor() throws Exception {
        // The texts resolve as follows. Quote event 122 with code 1 gets a fixed text in place of
        // "bad password". A history error with empty text gets "错误码: " plus its code, e.g. 77. A
        // non-empty server text on quote event 4 is kept. Source 77 (MonitorEvent) keeps its raw
        // text even with a code.
        invoke(81, 122, 1, "", "", "Q1", "bad password", "");
        invoke(72, 2, 77, "", "", "", "", "");
        invoke(81, 4, 88, "", "", "", "server says no", "");
        invoke(77, 5, 1, "", "", "", "raw text", "");
        assertEquals("账号或密码错误", events.await(QuoteEvent.class, 122, null).getSrvErrorText());
        assertEquals("错误码: 77", events.await(HisQuoteEvent.class, 2, null).getSrvErrorText());
        assertEquals("server says no", events.await(QuoteEvent.class, 4, null).getSrvErrorText());
        assertEquals("raw text", events.await(MonitorEvent.class, 5, null).getSrvErrorText());
        // A head with too few fields returns 0 without throwing.
        assertEquals(0, EsStarApiNotify.getInstance().Invoke("81;x".getBytes(StandardCharsets.UTF_8), new byte[0]));
    }
}
