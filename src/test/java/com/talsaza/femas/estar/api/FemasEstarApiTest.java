/*
 * Drives FemasEstarApi through EstarTestSupport under Robolectric. init only registers a network
 * callback, and the SDK starts once that callback reports a network; listeners get progress and a
 * completion broadcast follows. A second network callback must not start it again. The tests also
 * check init's argument checks, and that losing both streams broadcasts a disconnect after a
 * two-second delay and a reconnect once they return. The test instance subscribes itself to
 * QuoteEvent and HisQuoteEvent on the default EventBus to record stream traffic, so tearDown must
 * unregister it before closing the support.
 */
package com.talsaza.femas.estar.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.star.mobile.StarApiAndroid;
import com.talsaza.femas.estar.EstarTestSupport;
import com.talsaza.femas.estar.plugin.EsListPlugin;
import com.zenbenia.data.api.event.HisQuoteEvent;
import com.zenbenia.data.api.event.QuoteEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FemasEstarApiTest {
    /**
     * Created fresh in setUp; the static close in tearDown releases what the support holds between
     * tests.
     */
    private EstarTestSupport t;
    /** Stream events, seen after FemasEstarApi (registered earlier) has handled them. */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onQuote(QuoteEvent e) {
        // Recorded as "q" plus the action number, so "q3" is a QuoteEvent with action 3; the
        // assertions match these strings.
        events.add("q" + e.getAction());
    }

    @Subscribe
    public void onHisQuote(HisQuoteEvent e) {
        // The "h" prefix keeps history-stream actions apart from quote-stream actions that share a
        // number.
        events.add("h" + e.getAction());
    }

    @Before
    public void setUp() throws Exception {
        t = new EstarTestSupport();
    }

    @After
    public void tearDown() throws Exception {
        // The default bus outlives the test, so without this the old instance would keep receiving
        // events posted in later tests.
        EventBus.getDefault().unregister(this);
        EstarTestSupport.close();
    }

    @Test
    public void initStartsOnceWhenNetworkIsUpReportsProgressAndCompletion() {
        List<String> progress = new CopyOnWriteArrayList<>();
        FemasEstarApi api = FemasEstarApi.getInstance();
        // A copy-on-write list lets progress messages be added from another thread while the
        // assertion reads it.
        api.registerEsInitListener(progress::add);
        t.openPage();
        api.init(t.app, "ES0001");
        // Fetches the callback that init registered, so the test can fire it by hand.
        ConnectivityManager.NetworkCallback network = t.networkCallback();
        // A plugin call made before the SDK has started gets no reply at all, not an error.
        t.call(EsListPlugin.class, "1001", "", "early");
        assertTrue("plugins answer nothing before init", t.silent("early"));
        assertFalse(api.isEsApiInit());

        // Firing onAvailable is what starts the SDK; await then polls until the completion
        // broadcast shows up.
        network.onAvailable(ShadowNetwork.newInstance(1));
        t.await(() -> t.broadcasts.contains("ES_INIT_COMPLETED"));
        assertTrue(api.isEsApiInit());
        assertTrue(progress.toString(), progress.containsAll(java.util.Arrays.asList(
                "行情连接...", "即时行情初始化...", "历史行情连接...", "历史行情初始化...")));
        ConnectivityManager cm = (ConnectivityManager) t.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Once started, the callback is removed from ConnectivityManager, so the shadow holds no
        // callbacks.
        assertTrue("network callback dropped after the start", shadowOf(cm).getNetworkCallbacks().isEmpty());

        // Registered only now, so anything recorded from here on could only come from a second
        // start.
        EventBus.getDefault().register(this);
        int broadcasts = t.broadcasts.size();
        // A new network on the retained callback must start nothing: no stream events, no reply
        // and an unchanged broadcast count.
        network.onAvailable(ShadowNetwork.newInstance(2));
        assertTrue(t.silent("none"));
        assertTrue("no second start", events.isEmpty());
        assertEquals(broadcasts, t.broadcasts.size());
    }

    @Test
    public void initRejectsNullAppAndEmptySdkNo() {
        try {
            // Both arguments are checked up front: a null app or an empty SDK number throws
            // IllegalArgumentException.
            FemasEstarApi.getInstance().init(null, "ES0001");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            FemasEstarApi.getInstance().init(t.app, "");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void bothStreamsDownBroadcastDisconnectAfterTwoSecondsAndReconnectOnLogin() {
        t.start();
        EventBus.getDefault().register(this);
        // Taking the simulated SDK offline makes both streams post action 3, which the test waits
        // for.
        StarApiAndroid.S_SetOnline(false);
        t.await(() -> events.contains("q3") && events.contains("h3"));
        // Main-looper time is advanced virtually: there is no disconnect broadcast at 1.9 s but
        // there is one by 2.1 s, so the delay lies between those bounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(t.broadcasts.contains("FOREIGN_API_DISCONNECT"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(t.broadcasts.contains("FOREIGN_API_DISCONNECT"));

        // Back online, the quote stream posts 33 and the history stream 65, and the reconnect
        // broadcast follows within 500 ms of looper time.
        StarApiAndroid.S_SetOnline(true);
        t.await(() -> events.contains("q33") && events.contains("h65"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(t.broadcasts.contains("FOREIGN_API_RECONNECT"));
    }
}
