/*
 * Generic WebSocket client. init stores the address, an optional subprotocol header and a
 * listener, then connect opens one OkHttp socket whose callbacks forward opens, text and binary
 * messages to the listener, tagged with type. Any drop calls scheduleReconnect, which after
 * reconnectDelayMs runs retryConnect; that arms the base disconnect tip and reconnects, repeating
 * until an open succeeds or close is called. Opens and text messages restart the base heartbeat.
 */
package com.talsaza.femas.common.net;

import com.talsaza.femas.common.bean.IFmBeanData;
import com.talsaza.femas.common.interfaces.IFmSocketListener;
import com.talsaza.femas.common.util.DebugLog;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmStringUtil;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * websocket 客户端
 */
public class FmWebSocket extends BaseWebSocket {
    private static final String TAG = FmWebSocket.class.getSimpleName();

    private String url;
    private String protocol;
    private IFmSocketListener listener;
    private byte type;

    protected void connect() {
        if (FmStringUtil.isNullOrEmpty(url)) {
            return;
        }

        // A live socket is only replaced during a retry; otherwise repeated connect calls keep the
        // existing connection.
        if (socket != null && !reconnecting) {
            return;
        }

        // Captured because reconnecting is cleared at the end of this method, before OkHttp calls
        // onOpen, so the callback can still tell a retry from a first open.
        final boolean reconnect = reconnecting;

        OkHttpClient client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .readTimeout(5, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(5, TimeUnit.SECONDS)//设置写的超时时间
                .connectTimeout(5, TimeUnit.SECONDS)//设置连接超时时间
                .build();

        Request.Builder builder = new Request.Builder().url(url);
        if (FmStringUtil.isNotEmpty(protocol)) {
            builder.header("Sec-WebSocket-Protocol", protocol);
        }
        Request request = builder.build();

        //开始连接
        socket = client.newWebSocket(request, new WebSocketListener() {

            /**
             * 连接建立成功
             *
             * @param webSocket 连接socket
             * @param response  服务器返回的消息
             */
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);

                // Clearing awaitingPong before the delayed disconnectTipRunnable runs keeps the
                // tip hidden and lets the next outage arm it again.
                awaitingPong = false;
                handler.removeCallbacks(disconnectTipRunnable);

                if (listener != null) {
                    if (reconnect) {
                        listener.onReconnectOpen(type);
                    } else {
                        listener.onOpen(type);
                    }
                }
                resetHeartbeat();
            }

            /**
             * 消息回调(收到的消息为 text message)
             *
             * @param webSocket 连接socket
             * @param text      收到的 text message
             */
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);

                if (listener != null) {
                    listener.onMessage(type, text);
                }

                // The binary callback below does not restart the heartbeat, so only text traffic
                // stops the ping timeout.
                resetHeartbeat();
            }

            /**
             * 消息回调(收到的消息为 bytes message)
             *
             * @param webSocket 连接socket
             * @param bytes     收到的 bytes message
             */
            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);

                if (listener != null) {
                    listener.onMessage(type, bytes);
                }
            }

            /**
             * 连接关闭中
             *
             * @param webSocket 连接socket
             * @param code      状态码
             * @param reason    关闭原因
             */
            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                DebugLog.log(TAG, "onClosing: code = " + code + ",reason = " + reason);
                scheduleReconnect();
            }

            /**
             * 连接关闭
             *
             * @param webSocket 连接socket
             * @param code      状态码
             * @param reason    关闭原因
             */
            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                DebugLog.log(TAG, "onClosed: code = " + code + ",reason = " + reason);

                scheduleReconnect();
            }

            /**
             * 连接异常
             *
             * @param webSocket 连接socket
             * @param t         异常
             * @param response  服务器返回的消息
             */
            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);

                DebugLog.log(TAG, "onFailure: response = " + response
                        + ",t=" + t.getMessage());

                scheduleReconnect();
            }
        });

        // Each connect builds its own client; shutdown refuses new tasks on its executor while the
        // already enqueued connection goes on.
        client.dispatcher().executorService().shutdown();

        // Ends the current retry round so a drop of this new socket can schedule the next one.
        reconnecting = false;
    }

    @Override
    protected void scheduleReconnect() {
        // reconnecting acts as a latch: onClosing then onClosed for one drop posts a single retry,
        // since the second call finds it already true.
        if (!reconnecting && socket != null) {
            reconnecting = true;
            handler.postDelayed(() -> retryConnect(), reconnectDelayMs);
        }
    }

    private void retryConnect() {
        // Skipped if close ran in the meantime, because close clears reconnecting and nulls
        // socket. The base call arms the tip only on the first retry of an outage; later retries
        // find awaitingPong already true.
        if (reconnecting && socket != null) {
            super.scheduleReconnect();
            connect();
        }
    }

    @Override
    protected void showDisconnectTip() {
        if (listener != null) {
            listener.showDisconnectTip(type);
        }
    }

    /**
     * 建立连接
     *
     * @param type     连接类型
     * @param url      地址
     * @param protocol 协议
     * @param listener 连接回调
     */
    public void init(byte type, String url, String protocol, IFmSocketListener listener) {
        this.type = type;
        this.init(url, protocol, listener);
    }

    /**
     * 建立连接
     *
     * @param url      地址
     * @param protocol 协议
     * @param listener 连接回调
     */
    public synchronized void init(String url, String protocol, IFmSocketListener listener) {
        if (FmStringUtil.isNullOrEmpty(url)) {
            return;
        }
        // Drops any previous socket and timers first, so the socket check in connect lets the new
        // connection through.
        super.close();

        this.url = url;
        this.protocol = protocol;
        if (this.listener != null && this.listener != listener) {
            this.listener = null;
        }
        this.listener = listener;
        connect();
    }

    /**
     * 发送请求
     *
     * @param request 请求数据
     * @return 是否发送成功
     */
    public synchronized boolean sendRequest(IFmBeanData request) {
        // Returns true only when the request serialises and a socket exists; any exception from
        // serialising or sending is swallowed and reported as false.
        if (request == null) {
            return false;
        }

        try {
            String json = FmGsonUtil.toJson(request);
            if (socket != null && json != null) {
                socket.send(json);
                return true;
            }
            return false;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * 关闭连接
     */
    @Override
    public synchronized void close() {
        // With url cleared, later connect calls return at once, so nothing reopens the connection
        // until init runs again.
        super.close();
        listener = null;
        url = null;
        protocol = null;
    }
}
