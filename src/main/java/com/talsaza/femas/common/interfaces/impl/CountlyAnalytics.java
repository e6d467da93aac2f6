package com.talsaza.femas.common.interfaces.impl;

import android.content.Context;

import com.talsaza.femas.common.interfaces.IFmAnalyticsListener;

import java.util.Map;

import ly.count.android.sdk.Countly;

/**
 * Records events through Countly, which FemasBaseApi sets up when the config has a Countly key.
 */
public class CountlyAnalytics implements IFmAnalyticsListener {
    @Override
    public void recordEvent(Context context, String key, Map<String, Object> map) {
        Countly.sharedInstance().events().recordEvent(key, map);
    }
}
