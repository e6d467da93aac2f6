/*
 * Plays sounds and vibrates the device for the web side, and stops both on request or when the
 * plugin is destroyed. Each execute call stores the calling activity in appContext.
 * stopMediaAndVibrate needs that context to cancel vibration and then clears it, so a stop before
 * any execute only cancels media playback. The parameter is read as JSON into MediaBean; when
 * parsing yields null, the raw parameter text is used as the file name or duration. No action
 * sends a result back.
 */
package com.talsaza.femas.common.plugin;

import android.content.Context;

import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmMediaUtil;
import com.talsaza.femas.common.util.DebugLog;

import java.io.Serializable;

import org.syvarel.hybridx.plugin.HybridPlugin;
import org.syvarel.hybridx.plugin.PluginCall;

/**
 * 媒体处理插件
 */

public class MediaPlugin implements HybridPlugin {
    private static final String mediaLogTag = MediaPlugin.class.getSimpleName();
    /**
     * Kept between calls; null means there is no context to cancel vibration on.
     */
    private Context appContext = null;

    private void stopMediaAndVibrate() {
        FmMediaUtil.cancelMediaPlay();
        if (appContext != null) {
            FmMediaUtil.cancelVibrate(appContext);
            appContext = null;
        }
    }

    @Override
    public void destroy() {
        // 停止媒体播放、震动
        stopMediaAndVibrate();
    }

    @Override
    public void execute(PluginCall cb, String name, String param) {
        DebugLog.log(mediaLogTag, "execute: " + name + " / " + param);
        appContext = cb.getActivity();
        MediaBean model = FmGsonUtil.fromJson(param, MediaBean.class);
        switch (name) {
            // 音频播放
            case "1001": {
                String video = model != null ? model.video : param;
                FmMediaUtil.playMediaFile(appContext, video);
            }
            break;

            // 设备震动
            case "1002": {
                try {
                    // A non-numeric time such as "abc" makes parseInt throw; the exception is only
                    // printed and no vibration starts.
                    String time = model != null ? model.time : param;
                    FmMediaUtil.startVibrate(appContext, Integer.parseInt(time));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;

            // 播放音频 + 震动
            case "1003": {
                String video = model != null ? model.video : param;
                FmMediaUtil.playMediaFileWithVibrate(appContext, video);
            }
            break;

            // 停止媒体播放、震动
            case "1004": {
                // Also clears appContext, so a later destroy only cancels media playback.
                stopMediaAndVibrate();
            }
            break;
        }
    }

    static class MediaBean implements Serializable {
        String video = "chengjiaohuibao_zx.mp3";
        String time = "1";
    }
}
