/*
 * Keeps an OkHttp WebSocket alive with a ping and timeout cycle, and arms a delayed disconnect
 * tip, all run on a main-looper Handler so every timer can be withdrawn with removeCallbacks.
 * Subclasses assign socket, call resetHeartbeat whenever traffic arrives, and call
 * scheduleReconnect when the connection drops.
 */
package com.talsaza.femas.common.net;

import android.os.Handler;
import android.os.Looper;

import okhttp3.WebSocket;

abstract class BaseWebSocket {
    // PING心跳间隔
    private final int pingIntervalMs = 8000;
    // PING超时时间
    private final int pongTimeoutMs = 8000;
    // 重试间隔
    protected int reconnectDelayMs = 2000;
    // 处理包含心跳,重连逻辑
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected WebSocket socket;
    protected boolean reconnecting;
    protected boolean awaitingPong;

    private final Runnable timeoutRunnable = () -> cancelSocket();

    private final Runnable heartbeatRunnable = () -> sendHeartbeat();

    protected Runnable disconnectTipRunnable = new Runnable() {
        @Override
        public void run() {
            if (awaitingPong) {
                showDisconnectTip();
            }
        }
    };

    private void cancelSocket() {
        if (socket != null) {
            try {
                socket.cancel();
            } catch (Exception e) {
            }
        }
    }

    /**
     * If nothing arrives within pongTimeoutMs, timeoutRunnable cancels the socket. Any message
     * that reaches resetHeartbeat removes it first, so no separate pong check exists. Example:
     * last message at 0 s, ping at 8 s, cancel at 16 s.
     */
    private void sendHeartbeat() {
        sendPing();
        handler.postDelayed(timeoutRunnable, pongTimeoutMs);
    }

    private void sendPing() {
        if (socket != null) {
            try {
                socket.send("{\"func_id\":999 ,\"request_id\":222}");
            } catch (Exception e) {
            }
        }
    }

    protected void resetHeartbeat() {
        handler.removeCallbacks(heartbeatRunnable);
        handler.removeCallbacks(timeoutRunnable);
        if (socket == null) {
            return;
        }
        // Posting only while a socket exists keeps a closed client from pinging.
        handler.postDelayed(heartbeatRunnable, pingIntervalMs);
    }

    protected synchronized void close() {
        reconnecting = false;
        if (socket != null) {
            try {
                socket.cancel();
                socket = null;
            } catch (Exception e) {
            }
        }

        if (handler != null) {
            handler.removeCallbacks(heartbeatRunnable);
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    protected void scheduleReconnect() {
        // Arms the tip once per outage. awaitingPong stays true until a subclass clears it on
        // open, so repeat calls don't repost. The tip shows 2000 ms later only if nothing has
        // cleared the flag by then.
        if (!awaitingPong && reconnecting && socket != null) {
            awaitingPong = true;
            handler.postDelayed(disconnectTipRunnable, reconnectDelayMs);
        }
    }

    protected abstract void showDisconnectTip();
}
