package com.talsaza.femas.estar.interfaces;

/**
 * 易盛初始化进度监听
 */
public interface IEsInitListener {
    /**
     * @param eventName 进度描述，如"行情连接..."
     */
    void onEvent(String eventName);
}
