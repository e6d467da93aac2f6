/*
 * Plays short audio assets in one of two ways: through one shared MediaPlayer, with an optional
 * vibration sized to the clip, or through a single-stream SoundPool that caches loaded sample ids
 * by asset path. All state is static, so every caller shares the same player, pool and cache.
 * Starting a MediaPlayer clip first stops any earlier clip and vibration. The vibration is
 * cancelled again when the clip completes or when playback setup fails. SoundPool loads run
 * asynchronously, so the first play of an asset happens in the load-complete callback.
 */
package com.talsaza.femas.common.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 *     desc   : 媒体工具
 * </pre>
 */
public class FmMediaUtil {

    /**
     * Held strongly, so a clip that is playing or a sample that is still loading is not collected
     * mid-way. Each is created on first use.
     */
    private static MediaPlayer player;
    private static SoundPool soundPool;
    /**
     * Maps an asset path to the sample id that soundPool.load returned. Entries are added only
     * after a successful load, so a failed asset is loaded again on the next call.
     */
    private static final Map<String, Integer> soundIds = new HashMap<>();

    private static SoundPool createSoundPool() {
        SoundPool.Builder builder = new SoundPool.Builder();
        // With one stream, only one pool sample sounds at a time.
        int maxStreams = 1;
        builder.setMaxStreams(maxStreams);
        AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder();
        audioAttributesBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
        builder.setAudioAttributes(audioAttributesBuilder.build());
        return builder.build();
    }

    private static void onPlaybackComplete(Context context, MediaPlayer mp) {
        cancelVibrate(context);
    }

    private static void playMedia(Context context, String mediaFile, boolean vibrate) {
        // Stopping and resetting first returns a used player to its idle state, which
        // setDataSource requires.
        cancelMediaPlay();
        cancelVibrate(context);

        if (player == null) {
            player = new MediaPlayer();
        }
        AssetManager am = context.getAssets();
        try {
            AssetFileDescriptor afd = am.openFd(mediaFile);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // Prepares synchronously, so the duration read next is known before playback starts.
            player.prepare();
            if (vibrate) {
                // Converts milliseconds to whole seconds by integer division, e.g. 2500 ms gives
                // 2.
                startVibrate(context, player.getDuration() / 1000);
            }
            // Stops the vibration when the clip ends, since the vibration length only approximates
            // the clip.
            player.setOnCompletionListener(mp -> onPlaybackComplete(context, mp));
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Undoes a vibration already started before the failing step.
            cancelVibrate(context);
        }
    }

    /**
     * 停止播放音频
     */
    public static void cancelMediaPlay() {
        // No player has been created yet, so there is nothing to stop.
        if (player == null) {
            return;
        }
        player.stop();
        player.reset();
    }

    /**
     * 停止振动
     */
    public static void cancelVibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
    }

    private static void onSoundLoaded(String mediaFile, Integer soundId, SoundPool pool, int sampleId, int status) {
        // status 0 means the sample loaded successfully
        if (status == 0) {
            soundIds.put(mediaFile, soundId);
            // Plays at full volume on both channels, priority 1, no loop and normal rate.
            pool.play(soundId, 1, 1, 1, 0, 1);
        }
    }

    /**
     * 播放音频
     *
     * @param context 上下文
     */
    public static void playMediaFile(Context context, String mediaFile) {
        playMedia(context, mediaFile, false);
    }

    /**
     * 播放音频并振动文件
     *
     * @param context 上下文
     */
    public static void playMediaFileWithVibrate(Context context, String mediaFile) {
        playMedia(context, mediaFile, true);
    }

    /**
     * 播放音频
     *
     * @param context 上下文
     */
    public static void soundPoolPlay(Context context, String mediaFile) {
        if (soundPool == null) {
            // Sample ids are only meaningful to the pool that issued them, so the cache is emptied
            // whenever a new pool is created.
            soundPool = createSoundPool();
            soundIds.clear();
        }
        Integer value = soundIds.get(mediaFile);
        if (value != null) {
            // The sample is already loaded, so it plays at once with the same settings as
            // onSoundLoaded.
            soundPool.play(value, 1, 1, 1, 0, 1);
        } else {
            AssetManager am = context.getAssets();
            AssetFileDescriptor afd;
            try {
                afd = am.openFd(mediaFile);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // load returns an id right away, but the sample may not be playable until the
            // load-complete callback fires.
            final Integer soundId = soundPool.load(afd, 1);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The callback captures this call's asset path and id so that onSoundLoaded can cache
            // and play them.
            soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> onSoundLoaded(mediaFile, soundId, pool, sampleId, status));
        }
    }

    public static void startVibrate(Context context, int durationSeconds) {
        cancelVibrate(context);
        // The pattern length is the clip length in seconds, clamped to 2..120. Every entry is 1000
        // ms, and the pattern alternates wait and vibrate, starting with a wait. A 5 s clip gives
        // wait, buzz, wait, buzz, wait: two 1-second pulses. A clip under 2 s still gets one
        // pulse.
        int length = Math.min(120, Math.max(2, durationSeconds));
        long[] pattern = new long[length];
        Arrays.fill(pattern, 1000);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // -1 plays the pattern once without repeating.
        vibrator.vibrate(pattern, -1);
    }
}
