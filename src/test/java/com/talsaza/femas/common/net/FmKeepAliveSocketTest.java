/*
 * Tests the statistics connection opened by the singleton base API. The connection URL is read
 * from application meta-data and pointed at a local MockWebServer, whose server-side socket puts
 * every text frame into received. A login frame with action "1" comes first. After a LOGIN_ACCOUNT
 * broadcast and a server message, a frame with action "3" and the account follows, and quiet time
 * brings action "2" keep-alives. An "updateVersion" message raises a dialog whose confirm
 * broadcasts APP_UPDATE, and dropped or refused connections are retried until closeWebSocket.
 */
package com.talsaza.femas.common.net;

import static com.talsaza.femas.common.net.FmWebSocketTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.manager.FmBroadcastManager;
import com.talsaza.femas.res.Ids;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.WebSocket;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class FmKeepAliveSocketTest {
    private final MockWebServer server = new MockWebServer();
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final BlockingQueue<WebSocket> serverSockets = new LinkedBlockingQueue<>();

    /**
     * One upgrade response is reused, but MockWebServer hands out one queued response per request,
     * so every expected connection needs its own enqueue.
     */
    private final MockResponse upgrade = FmWebSocketTest.upgrade(serverSockets, received);

    @After
    public void tearDown() throws Exception {
        // The api is a singleton that outlives each test, so its socket and timers are closed here
        // by reflection before the server stops.
        ReflectionHelpers.callInstanceMethod(FemasBaseApi.getInstance(), "closeWebSocket");
        server.shutdown();
    }

    /** Points the FEMAS_STATISTICS_URL setting at the local server and connects. */
    private Application connect() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        server.enqueue(upgrade);
        Application app = RuntimeEnvironment.getApplication();
        // The shadow package manager exposes the installed ApplicationInfo, so the meta-data
        // written below is what init reads.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // metaData is null when the manifest declares none.
        if (info.metaData == null) info.metaData = new Bundle();
        info.metaData.putString("FEMAS_STATISTICS_URL", "ws://127.0.0.1:" + server.getPort() + "/wukong-push");
        FemasBaseApi.getInstance().init(app);
        FemasBaseApi.getInstance().initStatisticsConnect();
        return app;
    }

    @Test
    public void logsInThenRepliesWithAccountAndKeepsAlive() throws Exception {
        Application app = connect();
        // The first frame on a new connection is the login, action "1".
        JSONObject login = new JSONObject(received.poll(5, TimeUnit.SECONDS));
        assertEquals("1", login.getString("action"));
        assertEquals("android", login.getString("osType"));
        // takeRequest returns the upgrade request, showing the path from meta-data was used.
        assertEquals("/wukong-push", server.takeRequest().getPath());

        FmBroadcastManager.send(app, "LOGIN_ACCOUNT", "{\"action\":\"3\",\"account\":\"A100\"}");
        // Idling the main looper delivers the broadcast before the server sends its message.
        shadowOf(Looper.getMainLooper()).idle();
        serverSockets.poll(5, TimeUnit.SECONDS).send("{\"data\":\"ok\"}");
        // idleUntil advances the main looper 50 ms at a time, up to 2000 ms, so timers posted
        // there run while the reply is awaited.
        JSONObject reply = new JSONObject(idleUntil(received, 50, 2000));
        assertEquals("3", reply.getString("action"));
        assertEquals("A100", reply.getString("account"));

        // The keep-alive appears within 9000 ms of looper time, advanced in 1000 ms steps.
        JSONObject keepAlive = new JSONObject(idleUntil(received, 1000, 9000));
        assertEquals("2", keepAlive.getString("action"));
    }

    @Test
    public void updateVersionShowsDialogWhoseConfirmSendsAppUpdate() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        Application app = connect();
        BlockingQueue<String> updates = new LinkedBlockingQueue<>();
        FmBroadcastManager.listen(app, new String[]{"APP_UPDATE"}, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent.getAction());
            }
        });
        // Discards the login frame so later polls see only new traffic.
        received.poll(5, TimeUnit.SECONDS);

        serverSockets.poll(5, TimeUnit.SECONDS).send("{\"data\":\"updateVersion\"}");
        // The message arrives on a socket thread and the dialog is built on the main looper, so
        // the loop alternates 50 ms real sleeps with 100 ms looper advances, for at most 40
        // rounds.
        for (int i = 0; i < 40 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("系统推送", ((TextView) dialog.findViewById(Ids.title)).getText().toString());
        assertTrue(dialog.isShowing());
        // The positive button is what sends the APP_UPDATE broadcast that the receiver above
        // records.
        dialog.findViewById(Ids.positiveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("APP_UPDATE", updates.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void droppedSocketLogsInAgain_refusalRetried_closeStops() throws Exception {
        connect();
        assertEquals("1", new JSONObject(received.poll(5, TimeUnit.SECONDS)).getString("action"));
        // Responses for two drops: the first reconnect upgrades, the next attempt is refused with
        // 503, and the retry after it upgrades.
        server.enqueue(upgrade);
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(upgrade);
        // Each round closes the current server socket with code 1000 and waits for a new login;
        // the second wait spans the refused attempt and its retry.
        for (int drop = 0; drop < 2; drop++) {
            serverSockets.poll(5, TimeUnit.SECONDS).close(1000, "bye");
            assertEquals("1", new JSONObject(idleUntil(received, 500, 10000)).getString("action"));
        }
        // Four requests: the first connect, one reconnect after the first drop, and the refused
        // attempt plus its retry after the second.
        assertEquals(4, server.getRequestCount());

        ReflectionHelpers.callInstanceMethod(FemasBaseApi.getInstance(), "closeWebSocket");
        // Ten seconds of looper time pass with no frame and no new request, so nothing stays
        // scheduled after close.
        assertNull(idleUntil(received, 1000, 10000));
        assertEquals(4, server.getRequestCount());
    }
}
