/*
 * Drives a customer-side video service session over the AnyChat SDK through one shared instance.
 * loginVideo stores the credentials and connects, and the SDK then calls back into this object,
 * which logs in and runs enterBroker. After a caller joins a queue with queue, changeQueue reports
 * the queue status through the callback. Video-call events answer the agent. On session start the
 * queue is left and VideoActivity is launched. queueState, shared by every method, decides what
 * changeQueue reports. getInstance must set the static callback first, since nearly every method
 * logs through it.
 */
package com.wellebex.khylib.video;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.bairuitech.anychat.AnyChatBaseEvent;
import com.bairuitech.anychat.AnyChatCoreSDK;
import com.bairuitech.anychat.AnyChatObjectEvent;
import com.bairuitech.anychat.AnyChatVideoCallEvent;

import java.util.HashMap;

public class VideoManager implements AnyChatBaseEvent, AnyChatVideoCallEvent, AnyChatObjectEvent {

    public static VideoManager instance;
    public static Context context;
    public static VideoCallback callback;
    public AnyChatCoreSDK anyChatSdk;
    public String userName = "user666666666666666666"; //用户姓名
    public int serveNum = 0; //服务业务编号
    public int queueId = 0; //队列ID
    public int queueState = 0; //0无队列，1进入队列，2排队查询中，-1离开队列，-2已结束
    public String empInfo = "";
    public String empNo = ""; //柜员编号
    public String appGuid = "";
    public int loginFlag = 0;
    public String loginKey = "";
    public int priority = 10;
    public int userId;
    public int empId; //柜员ID
    public String roomPassword; //服务所在房间密码

    /**
     * Only the first call creates the instance and stores ctx and cb. Later calls return that same
     * instance and ignore their arguments.
     */
    public static VideoManager getInstance(Context ctx, VideoCallback cb) {
        if (instance == null) {
            instance = new VideoManager();
            context = ctx;
            callback = cb;
        }
        return instance;
    }

    // 与anychat服务器连接结果通知
    @Override
    public void OnAnyChatConnectMessage(boolean bSuccess) {
        // On success, logs in with the userName, appGuid, loginFlag and loginKey saved by
        // loginVideo, so loginVideo must have run first. On failure, reports login -1 and resets
        // queueState to 0, so changeQueue reports no queue.
        callback.log("服务器连接结果：" + bSuccess);
        if (bSuccess) {
            // 连接成功后登录
            int result = anyChatSdk.LoginEx(userName, -1, userName, appGuid, loginFlag, loginKey, "");
            callback.log("服务器登录:" + result + "   用户：" + userName);
        } else {
            callback.login(-1);
            queueState = 0;
        }
    }

    @Override
    public void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode) {
        callback.log("登录结果：" + dwErrorCode);
        int mainVersion = anyChatSdk.GetSDKMainVersion();
        int subVersion = anyChatSdk.GetSDKSubVersion();
        String sdkBuildTime = anyChatSdk.GetSDKBuildTime();
        // userId is stored before enterBroker because enterBroker sets user values keyed by it.
        // The SDK version data is sent through anychatVersion whether login succeeded or not.
        if (dwErrorCode == 0) {
            userId = dwUserId;
            enterBroker();
            callback.login(0);
        } else {
            callback.login(-1);
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put("mainVersion", mainVersion);
        data.put("subVersion", subVersion);
        data.put("sdkBuildTime", sdkBuildTime);
        data.put("userName", userName);
        data.put("isCall", 1);

        callback.log("anychat版本：   " + mainVersion + "." + subVersion);
        callback.anychatVersion(data);
    }

    /**
     * 对象事件通知：队列对象(5)的501事件刷新队列状态，对象类型6的604事件接听视频
     */
    @Override
    public void OnAnyChatObjectEvent(int dwObjectType, int dwObjectId, int dwEventType,
                                     int dwParam1, int dwParam2, int dwParam3, int dwParam4, String strParam) {
        // Object type 4, and any type or event pairing not matched below, falls through with no
        // action.
        if (dwObjectType == 5) {
            if (dwEventType == 501) {
                changeQueue();
            }
        } else if (dwObjectType == 4) { //不处理
        } else if (dwObjectType == 6) {
            if (dwEventType == 604) { //接听视频
                anyChatSdk.VideoCallControl(1, dwObjectId, 0, 0, 0, "");
            }
        }
    }

    @Override
    public void OnAnyChatOnlineUserMessage(int i, int i1) {

    }

    @Override
    public void OnAnyChatUserAtRoomMessage(int i, boolean b) {

    }

    @Override
    public void OnAnyChatEnterRoomMessage(int i, int i1) {

    }

    //连接关闭通知
    @Override
    public void OnAnyChatLinkCloseMessage(int i) {

    }

    @Override
    public void OnAnyChatVideoCallEvent(int dwEventType, int dwUserId, int dwErrorCode, int dwFlags, int dwParam, String userInfo) {
        String name = "", orgName = "", certNo = "";
        // Video-call event types other than 1, 2 and 3 are ignored.
        switch (dwEventType) {
            case 2: //呼叫结果，按错误码通知
                if (dwErrorCode == 100101) {
                    callback.callVideo(VideoType.CALL_EMP_CANCLE);
                } else if (dwErrorCode == 0) {
                    callback.callVideo(VideoType.CALL_EMP_AGREE);
                } else if (dwErrorCode == 100105) {
                    callback.callVideo(VideoType.CALL_EMP_TIMEOUT);
                } else {//异常
                    callback.callVideo(VideoType.CALL_EMP_EXCEPTION);
                }
                break;
            case 1:
                // empId is recorded here because the session-start case reads empNo keyed by it.
                // empInfo is replaced only when userInfo differs from the empty string, so an
                // earlier value otherwise survives.
                empId = dwUserId;
                if (!"".equals(userInfo)) {
                    empInfo = userInfo;
                }

                callback.log("坐席同意呼叫");
                callback.callVideo(VideoType.CALL_EMP_AGREE);
                anyChatSdk.VideoCallControl(2, dwUserId, 0, 0, 0, "");
                break;
            case 3: { //视频会话开始
                // Setting -2 makes every later changeQueue call return without reporting, until
                // qryQueue or queue sets a new state.
                queueState = -2;
                AnyChatCoreSDK.ObjectControl(5, queueId, 502, 0, 0, 0, 0, "");
                // empNo is read with the empId stored by event 1, before empId is overwritten with
                // this event's user id. Swapping these two lines would change which user the
                // number is read for.
                empNo = AnyChatCoreSDK.ObjectGetStringValue(8, empId, 8);
                empId = dwUserId;
                if (!"".equals(empInfo)) {
                    // The split is limited to three parts, so "A;B;C;D" gives name "A", orgName
                    // "B" and certNo "C;D". With fewer than three parts, all three stay empty.
                    String[] emp = empInfo.split(";", 3);
                    if (emp.length >= 3) {
                        name = emp[0];
                        orgName = emp[1];
                        certNo = emp[2];
                    }
                }

                callback.log("坐席：empInfo=" + empInfo);
                anyChatSdk.SendTextMessage(empId, 1, userName);

                Intent it = new Intent(context, VideoActivity.class);
                it.putExtra("empId", dwUserId);
                it.putExtra("roomId", dwParam);
                it.putExtra("roomPassword", roomPassword);
                it.putExtra("userId", userId);
                it.putExtra("userName", userName);
                it.putExtra("serveNum", serveNum);
                it.putExtra("userId", userId);
                it.putExtra("callback", callback);
                it.putExtra("empName", name);
                it.putExtra("empNo", empNo);
                it.putExtra("orgName", orgName);
                it.putExtra("certNo", certNo);
                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // context that is not an Activity, and the stored context may be one.
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(it);

                HashMap<String, Object> data = new HashMap<>();
                data.put("empId", empId);
                data.put("userId", userId);
                data.put("serveNum", serveNum);
                data.put("userName", userName);
                callback.video(VideoType.VIDEO_SESSION_START, data);
                break;
            }
        }
    }

    /**
     * Logs out and releases the SDK, but keeps the anyChatSdk reference and leaves queueState
     * unchanged.
     */
    public void anychatRelease() {
        if (anyChatSdk != null) {
            callback.log("清理anychat缓存");
            anyChatSdk.Logout();
            anyChatSdk.Release();
        }
    }

    public void changeQueue() {
        HashMap<String, Object> queue = new HashMap<>();
        // State 0 reports QUEUE_NO. State -1 reports QUEUE_LEAVE, moves to -2, then logs out and
        // releases the SDK. State -2 reports nothing. Any other value, such as 1 or 2, queries the
        // queue identified by queueId.
        if (queueState == 0) { //无队列
            queue.put("type", VideoType.QUEUE_NO);
            callback.queue(queue);
        } else if (queueState == -1) { //离开队列
            queue.put("type", VideoType.QUEUE_LEAVE);
            callback.queue(queue);
            queueState = -2;
            anyChatSdk.Logout();
            anyChatSdk.Release();
        } else if (queueState == -2) {
            return;
        } else {
            String queueName = AnyChatCoreSDK.ObjectGetStringValue(5, queueId, 8);
            int count = AnyChatCoreSDK.ObjectGetIntValue(5, queueId, 504);
            int order = AnyChatCoreSDK.ObjectGetIntValue(5, queueId, 502);
            queue.put("queueId", queueId);
            queue.put("name", queueName);
            queue.put("number", count);
            // The position is reported one-based: with 3 waiting and order 0, morder is 1. An
            // empty queue reports 0 whatever the order.
            queue.put("morder", count == 0 ? 0 : order + 1);
            queue.put("type", VideoType.QUEUE_QUARY);
            callback.log("查询队列：" + queue);
            callback.queue(queue);
        }
    }

    /**
     * Runs right after a successful login and reads userId, priority, serveNum and userName, so
     * all of them must already be set.
     */
    public void enterBroker() {
        callback.log("进入营业厅 priority：" + priority);
        AnyChatCoreSDK.SetSDKOptionInt(200, 0);
        AnyChatCoreSDK.ObjectSetIntValue(8, userId, 9, priority); //设置用户属性
        AnyChatCoreSDK.ObjectSetIntValue(8, userId, 10, -1);//设置用户属性
        AnyChatCoreSDK.ObjectControl(4, serveNum, 401, 0, 0, 0, 0, userName);//进入调度
    }

    /**
     * 初始化视频插件并连接服务器
     */
    public void loginVideo(String address, int port, String userName, String businessNum, String appGuid, int loginFlag, String loginKey, int priority, String roomPassword) {
        this.appGuid = appGuid;
        this.loginFlag = loginFlag;
        this.loginKey = loginKey;
        this.roomPassword = roomPassword;
        callback.log("初始化视频插件");
        // 创建并初始化AnyChatCoreSDK核心类
        if (anyChatSdk != null) {
            // Any previous SDK instance is released before getInstance, so a repeated login starts
            // from a released SDK.
            anyChatSdk.Release();
        }
        anyChatSdk = AnyChatCoreSDK.getInstance(context);

        // 设置事件回调
        anyChatSdk.SetBaseEvent(this);
        anyChatSdk.SetObjectEvent(this);
        anyChatSdk.SetVideoCallEvent(this);

        // 初始化SDK
        anyChatSdk.InitSDK(Build.VERSION.SDK_INT, 0);
        AnyChatCoreSDK.SetSDKOptionInt(54, 1);
        //设置AppGuid
        AnyChatCoreSDK.SetSDKOptionString(300, appGuid);
        // userName and priority are set before Connect because the connect and login callbacks
        // read them.
        this.userName = userName;
        this.priority = priority;
        // A non-numeric businessNum throws NumberFormatException here, after the SDK is
        // initialised but before Connect is called.
        serveNum = Integer.parseInt(businessNum);
        int result = anyChatSdk.Connect(address, port);
        callback.log("连接视频服务器:" + result + "     URL:" + address + ":" + port);
    }

    /**
     * 进入队列
     */
    public void queue(int qId) {
        callback.log("进入队列：" + qId);
        queueId = qId;
        // The state is set to 1 before the request, so a later 501 object event lands in
        // changeQueue's query branch.
        queueState = 1;
        AnyChatCoreSDK.ObjectControl(5, qId, 501,
                0, 0, 0, 0, "");
    }

    /**
     * 离开队列
     */
    public void queueLeave() {
        callback.log("离开队列：" + queueId);
        AnyChatCoreSDK.ObjectControl(5, queueId, 502,
                0, 0, 0, 0, "");
        // State -1 makes the changeQueue call below report QUEUE_LEAVE and release the SDK, so
        // loginVideo must run again before queuing.
        queueState = -1;
        changeQueue();
    }

    /**
     * 查询队列状态
     */
    public void qryQueue() {
        // Forces state 2, so changeQueue queries the queue even after a session start or a leave
        // has set -2.
        queueState = 2;
        changeQueue();
    }




}
