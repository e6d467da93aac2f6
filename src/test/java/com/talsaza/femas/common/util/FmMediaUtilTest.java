/*
 * Checks FmMediaUtil's playback by reading its static soundPool and player fields through
 * reflection, and ShadowSoundPool's recorded plays and load listener. The first test plays a
 * missing asset and a real one. It then fires the load callback by hand for a failure and a
 * success, and plays again to see that the cached sample is played straight away. The second test
 * checks that both static fields still hold the same objects after repeated garbage collection.
 */
package com.talsaza.femas.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FmMediaUtilTest {

    // Any uncompressed asset will do; the framework's own ones are in every context's assets.
    private static final String ASSET = "images/clock_font.png";

    @Test
    public void soundPoolPlaysAnAssetOnceLoadedThenFromTheCache() {
        Context context = RuntimeEnvironment.getApplication();
        // Playing an asset that does not exist must not break the later calls, and at this point
        // nothing has been played.
        FmMediaUtil.soundPoolPlay(context, "missing.mp3");
        FmMediaUtil.soundPoolPlay(context, ASSET);
        SoundPool pool = ReflectionHelpers.getStaticField(FmMediaUtil.class, "soundPool");
        ShadowSoundPool shadow = shadowOf(pool);
        List<?> played = ReflectionHelpers.getField(shadow, "playedSounds");
        SoundPool.OnLoadCompleteListener listener = ReflectionHelpers.getField(shadow, "listener");
        assertNotNull(listener);
        assertEquals(0, played.size());

        // A failed load plays nothing and is not cached.
        listener.onLoadComplete(pool, 1, 1);
        assertEquals(0, played.size());
        // In SoundPool's load callback a status of 0 means success, so the sample is now played
        // once.
        listener.onLoadComplete(pool, 1, 0);
        assertEquals(1, played.size());

        // With the listener cleared, the next play is counted without any callback and no listener
        // is set again, which shows the cached sample was played at once.
        ReflectionHelpers.setField(shadow, "listener", null);
        FmMediaUtil.soundPoolPlay(context, ASSET);
        assertEquals(2, played.size());
        assertEquals(null, ReflectionHelpers.getField(shadow, "listener"));
    }

    @Test
    public void aPlayingClipAndALoadingSampleOutliveGarbageCollection() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Every media source reports a 3500 ms duration, so the clip is still playing while
        // garbage collection runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3500, 0));
        FmMediaUtil.playMediaFile(context, ASSET);
        FmMediaUtil.soundPoolPlay(context, "images/android-logo-mask.png");
        // only their hash codes are kept, so the test itself holds neither
        int player = System.identityHashCode(ReflectionHelpers.getStaticField(FmMediaUtil.class, "player"));
        int pool = System.identityHashCode(ReflectionHelpers.getStaticField(FmMediaUtil.class, "soundPool"));
        // Three gc passes; equal identity hash codes before and after show that neither static
        // field was replaced or cleared.
        for (int i = 0; i < 3; i++) System.gc();
        assertEquals(player, System.identityHashCode(ReflectionHelpers.getStaticField(FmMediaUtil.class, "player")));
        assertEquals(pool, System.identityHashCode(ReflectionHelpers.getStaticField(FmMediaUtil.class, "soundPool")));
    }
}
