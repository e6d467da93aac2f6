/*
 * Tests FmWebSocket against a local MockWebServer. init opens a socket for a type byte with an
 * optional subprotocol and reports lifecycle events through IFmSocketListener, which this test
 * turns into strings in events. The server side records sockets and texts through upgrade, which
 * the keep-alive test reuses along with idleUntil. Covered here are opening, delivery, sending
 * requests as JSON, a heartbeat with func_id 999 after quiet time, reconnecting when the heartbeat
 * goes unanswered, the disconnect tip when a reconnect is refused, and close stopping all
 * activity.
 */
package com.talsaza.femas.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talsaza.femas.common.bean.trade.FmTradeResp;
import com.talsaza.femas.common.interfaces.IFmSocketListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okio.ByteString;

@RunWith(RobolectricTestRunner.class)
public class FmWebSocketTest {
    private final MockWebServer server = new MockWebServer();
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final BlockingQueue<WebSocket> serverSockets = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final FmWebSocket socket = new FmWebSocket();

    private final IFmSocketListener listener = new IFmSocketListener() {
        public void onOpen(byte type) { events.add("open:" + type); }
        public void onReconnectOpen(byte type) { events.add("reopen:" + type); }
        public void onMessage(byte type, String text) { events.add("msg:" + type + ":" + text); }
        public void onMessage(byte type, ByteString bytes) { events.add("bytes:" + type); }
        public void showDisconnectTip(byte type) { events.add("tip:" + type); }
    };

    @Before
    public void setUp() throws Exception {
        ((QueueDispatcher) server.getDispatcher()).setFailFast(true);
        // Port 0 takes a free port, which url() reads back.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        socket.close();
        server.shutdown();
    }

    /** A WebSocket upgrade whose server side adds each socket and text it gets to the queues. */
    static MockResponse upgrade(BlockingQueue<WebSocket> serverSockets, BlockingQueue<String> received) {
        // These callbacks run on the server's threads; blocking queues carry the sockets and texts
        // to the test thread.
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                serverSockets.add(webSocket);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                received.add(text);
            }
        });
    }

    private String url() {
        return "ws://127.0.0.1:" + server.getPort() + "/quote";
    }

    /** Runs the main looper's timers a step at a time until the queue yields, up to maxMs of clock. */
    static String idleUntil(BlockingQueue<String> queue, long stepMs, long maxMs) throws InterruptedException {
        // Each round waits up to 50 ms of real time and then advances the looper clock by stepMs;
        // stepMs 500 and maxMs 9000 give 19 rounds. A last poll of up to 1 s follows, so null
        // means nothing arrived.
        for (long t = 0; t <= maxMs; t += stepMs) {
            String s = queue.poll(50, TimeUnit.MILLISECONDS);
            if (s != null) return s;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
        }
        return queue.poll(1, TimeUnit.SECONDS);
    }

    @Test
    public void opensDeliversSendsAndBeatsAfterQuiet() throws Exception {
        server.enqueue(upgrade(serverSockets, received));
        socket.init((byte) 3, url(), "femas", listener);

        assertEquals("open:3", events.poll(5, TimeUnit.SECONDS));
        // The third init argument is sent as the Sec-WebSocket-Protocol header of the upgrade
        // request.
        assertEquals("femas", server.takeRequest().getHeader("Sec-WebSocket-Protocol"));

        serverSockets.poll(5, TimeUnit.SECONDS).send("hello");
        assertEquals("msg:3:hello", events.poll(5, TimeUnit.SECONDS));

        // sendRequest serialises the object to JSON, and the server sees the same func_id and
        // request_id.
        FmTradeResp req = new FmTradeResp();
        req.setFunc_id(7);
        req.setRequest_id(11);
        assertTrue(socket.sendRequest(req));
        JSONObject sent = new JSONObject(received.poll(5, TimeUnit.SECONDS));
        assertEquals(7, sent.getInt("func_id"));
        assertEquals(11, sent.getInt("request_id"));

        // Nothing goes out before 8 s of quiet; then the heartbeat.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7900));
        assertNull(received.poll(200, TimeUnit.MILLISECONDS));
        String ping = idleUntil(received, 100, 1000);
        assertEquals(999, new JSONObject(ping).getInt("func_id"));
    }

    @Test
    public void unansweredBeatDropsAndReconnects_failedReconnectShowsTip_closeStopsAll() throws Exception {
        // Two upgrades are queued, for the first open and the reconnect after the unanswered
        // heartbeat; a later attempt finds the queue empty and is refused.
        server.enqueue(upgrade(serverSockets, received));
        server.enqueue(upgrade(serverSockets, received));
        // No subprotocol is passed here.
        socket.init((byte) 1, url(), null, listener);
        assertEquals("open:1", events.poll(5, TimeUnit.SECONDS));

        // The heartbeat gets no answer: the socket is dropped and opened again.
        assertEquals(999, new JSONObject(idleUntil(received, 500, 9000)).getInt("func_id"));
        assertEquals("reopen:1", idleUntil(events, 500, 20000));
        // Two requests: the first open and one reconnect.
        assertEquals(2, server.getRequestCount());

        // The server goes away; the reconnect is refused (404), so the tip shows.
        serverSockets.poll(5, TimeUnit.SECONDS);
        serverSockets.poll(5, TimeUnit.SECONDS).close(1000, "bye");
        assertEquals("tip:1", idleUntil(events, 500, 20000));

        socket.close();
        Thread.sleep(500); // a reconnect already under way ends
        int requests = server.getRequestCount();
        // Thirty seconds of looper time in 1 s steps bring no event and no new request, so close
        // also ended the retries.
        assertNull(idleUntil(events, 1000, 30000));
        assertEquals(requests, server.getRequestCount());
    }
}
