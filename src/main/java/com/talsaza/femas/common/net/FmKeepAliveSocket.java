/*
 * Keeps a device-status channel open to one server. start registers a broadcast receiver and
 * connects, onOpen sends a registration message, and each text message from the server reschedules
 * two main-thread tasks: a quick reply and a keep-alive. The receiver stores the latest account or
 * telephone change in shared fields, which the next reply reports once and then clears.
 * Reconnection comes from the inherited scheduleReconnect and retryConnect, which call this
 * class's connect. A server message whose data is updateVersion shows an update dialog over the
 * foreground activity.
 */
package com.talsaza.femas.common.net;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talsaza.femas.common.manager.FmBroadcastManager;
import com.talsaza.femas.common.util.DebugLog;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;
import com.talsaza.femas.common.view.CommonDialog;
import com.talsaza.femas.res.Styles;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class FmKeepAliveSocket extends FmWebSocket {
    private static final String TAG = FmWebSocket.class.getSimpleName();
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The data extra is parsed as JSON. optString gives an empty string for a missing key,
            // and on a parse error the earlier action, telephone and account keep their values.
            data = intent.getStringExtra("data");
            try {
                JSONObject jsonObject = new JSONObject(data);
                action = jsonObject.optString("action");
                telephone = jsonObject.optString("telephone");
                account = jsonObject.optString("account");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            DebugLog.log(TAG, "onReceive: " + data + "/" + action + "/" + telephone + "/" + account);
        }
    };

    /**
     * Set by start; connect reads it and context, so start must run first.
     */
    private String serverUrl;

    private String data = "";
    private String telephone = "";
    private String account = "";
    private String action = "";

    private Context context;

    /**
     * Replaced on every text message and kept as fields so the next message can remove the pending
     * ones from the handler.
     */
    private Runnable keepAliveRunnable;
    private Runnable replyRunnable;

    @Override
    protected void connect() {
        OkHttpClient client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .readTimeout(5, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(5, TimeUnit.SECONDS)//设置写的超时时间
                .connectTimeout(5, TimeUnit.SECONDS)//设置连接超时时间
                .build();

        // Reached from start and, on retries, from FmWebSocket.retryConnect, which dispatches to
        // this override and replaces socket.
        Request request = new Request.Builder().url(serverUrl).build();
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
                // This onOpen neither clears awaitingPong nor calls resetHeartbeat, so the base
                // ping cycle is not started; the keep-alive below is what goes out periodically.
                super.onOpen(webSocket, response);
                // Registration message: device id, app version, osType and action 1, with fixed
                // values for telephone and account.
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("deviceId", FmSystemInfoUtil.getDeviceId(context));
                jsonObject.addProperty("telephone", "未登录");
                jsonObject.addProperty("account", "未登录");
                jsonObject.addProperty("token", "YOUR_TOKEN");
                jsonObject.addProperty("version", FmSystemInfoUtil.getVersionName(context));
                jsonObject.addProperty("osType", "android");
                jsonObject.addProperty("action", "1");
                String str = FmGsonUtil.toJson(jsonObject);
                DebugLog.log(TAG, "str:" + str);
                socket.send(str);

                DebugLog.log(TAG, "onOpen response = " + response);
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
                DebugLog.log(TAG, "onMessage: " + text);
                // Cancelling the previous tasks means the keep-alive goes out only 8000 ms after
                // the most recent server message; steady traffic keeps postponing it.
                handler.removeCallbacks(keepAliveRunnable);
                handler.removeCallbacks(replyRunnable);
                // Shared by both runnables. Gson's addProperty replaces an existing key, so the
                // keep-alive resends whatever the reply added, with action and token overwritten.
                // Example: with an account change pending, the reply sends action 3, token and
                // account; 8 s later the keep-alive sends action 2, token and that same account.
                JsonObject jsonObject = new JsonObject();
                keepAliveRunnable = new Runnable() {
                    @Override
                    public void run() {
                        jsonObject.addProperty("action", "2");
                        jsonObject.addProperty("token", "YOUR_TOKEN");
                        String str = FmGsonUtil.toJson(jsonObject);
                        DebugLog.log(TAG, "str:  " + str);
                        socket.send(str);
                    }
                };

                replyRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // This org.json object lives only inside the try; after it, jsonObject
                            // again names the shared Gson object.
                            JSONObject jsonObject = new JSONObject(text);
                            if (jsonObject.optString("data").equals("updateVersion")) {
                                DebugLog.log(TAG, jsonObject.optString("data"));
                                // Runs on the main looper through handler, where the dialog must
                                // be created.
                                showUpdateDialog();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // An empty action means no change is pending, so nothing is sent.
                        if (!action.equals("")) {
                            jsonObject.addProperty("action", action);
                            jsonObject.addProperty("token", "YOUR_TOKEN");
                            switch (action) {
                                case "3":
                                    jsonObject.addProperty("account", account);
                                    break;
                                case "4":
                                    jsonObject.addProperty("account", "已注销");
                                    break;
                                case "5":
                                    jsonObject.addProperty("telephone", telephone);
                                    break;
                                case "6":
                                    jsonObject.addProperty("telephone", "已注销");
                                    break;
                            }
                            // Cleared so each change stored by the receiver is sent once.
                            action = "";
                            String str = FmGsonUtil.toJson(jsonObject);
                            socket.send(str);
                        }
                    }
                };


                handler.postDelayed(keepAliveRunnable, 8000);
                handler.postDelayed(replyRunnable, 100);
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
                DebugLog.log(TAG, "onMessage bytes = " + bytes.utf8());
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
                // scheduleReconnect resolves to FmWebSocket's override, so one drop posts one
                // retry.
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

        client.dispatcher().executorService().shutdown();

        // As in FmWebSocket.connect, clearing reconnecting lets a drop of this new socket schedule
        // the next retry.
        reconnecting = false;
    }

    /**
     * Finds the foreground activity by reading ActivityThread's internal activity records through
     * reflection and taking the first whose paused flag is false; with several unpaused, map order
     * decides. Returns that activity after showing the dialog, or null when none is unpaused or a
     * lookup throws one of the caught exceptions.
     */
    public Activity showUpdateDialog() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread"); //获取主线程ActivityThread类
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);//获取主线程ActivityThread对象
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities"); //获取ActivityThread类的mActivities成员变量
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity) activityField.get(activityRecord);//获取当前Activity
                    DebugLog.log(TAG, activity.getLocalClassName());
                    new CommonDialog(activity, Styles.dialog, "系统向您推送了最新版本", new CommonDialog.OnCloseListener() {
                        @Override
                        public void onClick(Dialog dialog, boolean confirm) {
                            // Only confirmation acts: it dismisses and broadcasts APP_UPDATE with
                            // empty data; any other click does nothing here.
                            if (confirm) {
                                dialog.dismiss();
                                FmBroadcastManager.send(context, "APP_UPDATE", "");
                            }
                        }
                    }).setTitle("系统推送").show();
                    return activity;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void start(String serverUrl, Context context) {
        this.serverUrl = serverUrl;
        this.context = context;
        // statusReceiver handles all six names alike; it reads only the data extra, so the
        // broadcast name does not choose the action.
        String[] actions = new String[]{"CONNECT", "KEEPALIVE", "LOGIN_ACCOUNT", "LOGOUT_ACCOUNT", "LOGIN_TELEPHONE", "LOGOUT_TELEPHONE"};
        FmBroadcastManager.listen(context, actions, statusReceiver);
        connect();
    }
}
