/*
 * Tests MediaPlugin's sound and vibration actions through Page, on the media player and vibrator
 * shadows. Action 1001 plays the named sound or a default, and 1002 vibrates a pattern of 1000 ms
 * steps, one per second asked for. Action 1003 plays with vibration sized to the sound, 1004 stops
 * both, and releasing the page also stops both. The player under test is read by reflection from a
 * static field of FmMediaUtil.
 */
package com.talsaza.femas.common.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import com.talsaza.femas.common.util.FmMediaUtil;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaPluginTest {
    private final List<DataSource> played = new ArrayList<>();
    private Page page;
    private ShadowVibrator vibrator;

    @Before
    public void setUp() {
        // the sound lasts 3.5 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(3500, 0);
        });
        page = new Page();
        // The vibrator shadow records pattern, repeat and whether it is vibrating.
        vibrator = shadowOf((Vibrator) page.activity.getSystemService(Context.VIBRATOR_SERVICE));
    }

    private static ShadowMediaPlayer player() throws Exception {
        // Reads whichever player the private static field holds at the time of the call.
        Field f = FmMediaUtil.class.getDeclaredField("player");
        f.setAccessible(true);
        return shadowOf((MediaPlayer) f.get(null));
    }

    /**
     * Expected pattern: steps entries of 1000 ms each, so pattern(3) is {1000, 1000, 1000}.
     */
    private long[] pattern(int steps) {
        long[] p = new long[steps];
        Arrays.fill(p, 1000);
        return p;
    }

    @Test
    public void playsParamSoundElseDefault() throws Exception {
        // "none.mp3" loads no source, so played stays empty; the empty object then falls back to
        // the default sound.
        page.call(MediaPlugin.class, "1001", "{\"video\":\"none.mp3\"}");
        page.idle();
        assertTrue(played.isEmpty());
        page.call(MediaPlugin.class, "1001", "{}");
        page.idle();
        assertEquals(1, played.size());
        assertEquals(State.STARTED, player().getState());
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void plainTextParamIsTheSoundOrTheSeconds() throws Exception {
        // A plain-text parameter is taken as the sound name for 1001 and as the seconds for 1002.
        page.call(MediaPlugin.class, "1001", "chengjiaohuibao_zx.mp3");
        page.call(MediaPlugin.class, "1002", "5");
        page.idle();
        assertEquals(1, played.size());
        assertEquals(State.STARTED, player().getState());
        assertArrayEquals(pattern(5), vibrator.getPattern());
    }

    @Test
    public void vibratesGivenSecondsWithinTwoTo120Steps_badTimeIgnored() {
        // A non-numeric time is ignored and nothing vibrates.
        page.call(MediaPlugin.class, "1002", "{\"time\":\"soon\"}");
        page.idle();
        assertFalse(vibrator.isVibrating());
        page.call(MediaPlugin.class, "1002", "{\"time\":\"5\"}");
        page.idle();
        assertArrayEquals(pattern(5), vibrator.getPattern());
        // A repeat of -1 plays the pattern once.
        assertEquals(-1, vibrator.getRepeat());
        // 500 seconds is capped at 120 steps and 0 is raised to 2; a JSON number is read as well
        // as a string.
        page.call(MediaPlugin.class, "1002", "{\"time\":\"500\"}");
        page.idle();
        assertArrayEquals(pattern(120), vibrator.getPattern());
        page.call(MediaPlugin.class, "1002", "{\"time\":0}");
        page.idle();
        assertArrayEquals(pattern(2), vibrator.getPattern());
    }

    @Test
    public void playsWithVibrationUntilSoundEnds() throws Exception {
        page.call(MediaPlugin.class, "1003", "{}");
        page.idle();
        assertEquals(State.STARTED, player().getState());
        // The 3500 ms sound gives 3 steps of 1000 ms.
        assertArrayEquals(pattern(3), vibrator.getPattern());
        assertTrue(vibrator.isVibrating());
        // Four seconds of looper time pass the end of the 3.5 s sound, and vibration has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void stopAndDestroyStopBoth() throws Exception {
        page.call(MediaPlugin.class, "1003", "{}");
        // Stopping straight after starting leaves the player IDLE and the vibrator off.
        page.call(MediaPlugin.class, "1004", "{}");
        page.idle();
        assertEquals(State.IDLE, player().getState());
        assertFalse(vibrator.isVibrating());

        page.call(MediaPlugin.class, "1003", "{}");
        page.idle();
        // Releasing the WebPage stops what 1003 started, as 1004 does.
        page.page.release();
        assertEquals(State.IDLE, player().getState());
        assertFalse(vibrator.isVibrating());
    }
}
