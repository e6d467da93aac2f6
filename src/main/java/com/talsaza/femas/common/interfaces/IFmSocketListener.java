package com.talsaza.femas.common.interfaces;

import okio.ByteString;

/**
 * FmWebSocket's callbacks; type is the connection type given to init. They arrive on OkHttp's
 * threads, showDisconnectTip on the main thread.
 */
public interface IFmSocketListener {
    void onOpen(byte type);

    void onReconnectOpen(byte type);

    void onMessage(byte type, String text);

    void onMessage(byte type, ByteString bytes);

    void showDisconnectTip(byte type);
}
