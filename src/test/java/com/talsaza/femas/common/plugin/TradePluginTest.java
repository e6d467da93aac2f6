/*
 * Checks that TradePlugin's online timer broadcasts TRADE_ONLINE_TIME_UP once after the given
 * number of minutes, and that releasing the page stops a second timer that is still pending. Time
 * passes by advancing Robolectric's main looper, and broadcasts are counted from the shadow
 * application's sent intents.
 */
package com.talsaza.femas.common.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.talsaza.femas.common.api.FemasBaseApi;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// FemasBaseApi's System.currentTimeMillis follows Robolectric's clock only when instrumented
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talsaza.femas.common.api")
public class TradePluginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Counts every TRADE_ONLINE_TIME_UP sent since the test began, so the count adds up across the
     * steps instead of resetting after each one.
     */
    private long timeUps() {
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).filter("TRADE_ONLINE_TIME_UP"::equals).count();
    }

    private static void idleSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void onlineTimerRunsGivenMinutes_destroyClearsIt() {
        FemasBaseApi.getInstance().init(app);
        Page page = new Page();
        page.call(TradePlugin.class, "1001", "2");
        // Action 1001 with "2" runs a two-minute timer: at 119 s nothing has fired, and at 121 s
        // exactly one broadcast has.
        idleSeconds(119);
        assertEquals(0, timeUps());
        idleSeconds(2);
        assertEquals(1, timeUps());

        // A one-minute timer is started and the page is released before it elapses; 180 s later
        // the count is still 1.
        page.call(TradePlugin.class, "1001", "1");
        page.idle();
        page.page.release();
        idleSeconds(180);
        assertEquals(1, timeUps());
    }
}
