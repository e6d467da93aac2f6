package com.talsaza.femas.common.interfaces;

import android.content.Context;

import java.util.Map;

public interface IFmAnalyticsListener {
    void recordEvent(Context context, String key, Map<String, Object> map);
}
