/*
 * Receives native callbacks from StarApiAndroid, parses the raw head and body bytes into a
 * ServiceInfo and routes it by source code to the matching CallbackDispatcher handler. Invoke
 * returns that handler's result. initQuote registers the one shared instance with StarApiAndroid
 * for five kinds of data, so all of them arrive at Invoke. postEvent hands events to EventBus on a
 * background pool, ordered by priority.
 */
package com.zenbenia.data.api.callback;

import com.zenbenia.data.api.event.AbstractEvent;
import com.zenbenia.data.api.util.CallbackDispatcher;
import com.zenbenia.data.common.bean.ServiceInfo;
import com.zenbenia.data.util.ByteToObjectUtil;
import com.zenbenia.data.util.EsLog;
import com.zenbenia.data.util.simplethread.SimpleRunnable;
import com.zenbenia.data.util.simplethread.TaskPriority;
import com.star.mobile.JNICallBack;
import com.star.mobile.StarApiAndroid;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class EsStarApiNotify implements JNICallBack {

    /**
     * volatile is required for the double-checked locking in getInstance, so another thread never
     * sees a reference to a partly built object.
     */
    private static volatile EsStarApiNotify instance;
    private final ThreadPoolExecutor executor;

    private EsStarApiNotify() {
        // An unbounded queue keeps the pool at its one core thread, so events are posted one at a
        // time, and the priority queue requires every submitted runnable to be Comparable.
        executor = new ThreadPoolExecutor(1, 5, 10, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
    }

    public static EsStarApiNotify getInstance() {
        // The lock is taken only while no instance exists; the second check stops two racing
        // threads from each creating one.
        if (instance == null) {
            synchronized (EsStarApiNotify.class) {
                if (instance == null) {
                    instance = new EsStarApiNotify();
                }
            }
        }
        return instance;
    }

    @Override
    public int Invoke(byte[] srcHead, byte[] srcBody) {
        // The parse can yield null, in which case no handler runs and 0 is returned.
        ServiceInfo serviceInfo = ByteToObjectUtil.getServiceInfo(srcHead, srcBody);
        if (serviceInfo != null) {
            short src = serviceInfo.getSrvSrc();
            if (src == 81 || src == 82) { //行情
                return CallbackDispatcher.dealQuoteEvent(serviceInfo);
            } else if (src == 84) { //交易
                return CallbackDispatcher.dealTradeEvent(serviceInfo);
            } else if (src == 78) { //新闻
                return CallbackDispatcher.dealNewsEvent(serviceInfo);
            } else if (src == 72) { //历史行情
                return CallbackDispatcher.dealHisQuoteEvent(serviceInfo);
            } else if (src == 77) { //监控
                return CallbackDispatcher.dealMonitorEvent(serviceInfo);
            }
        }
        // Also reached when the source matches no branch, for example a source of 80.
        return 0;
    }

    public void initQuote() {
        EsLog.d("EsStarApiNotify", "init api notify");
        // Each registration passes this same object, so every data kind is dispatched by Invoke.
        StarApiAndroid.S_RegEvent(this);
        StarApiAndroid.S_RegQuoteData(this);
        StarApiAndroid.S_RegHisQuoteData(this);
        StarApiAndroid.S_RegNewsData(this);
        StarApiAndroid.S_RegTradeData(this);

    }

    /**
     * Null events are dropped silently; highPriority chooses TaskPriority.HIGH, otherwise the
     * runnable keeps SimpleRunnable's default priority.
     */
    public void postEvent(final AbstractEvent event, boolean highPriority){
        if(executor==null || event==null){
            return;
        }
        SimpleRunnable simpleRunnable;
        // Priority only reorders tasks still waiting; tasks of the same priority are posted in
        // submission order by the single worker.
        if (highPriority){
            simpleRunnable = new SimpleRunnable(TaskPriority.HIGH) {
                @Override
                public void run() {
                    EventBus.getDefault().post(event);
                    EsLog.d("EsStarApiNotify", "post " + event);
                }
            };
        }else{
            simpleRunnable = new SimpleRunnable(){
                @Override
                public void run() {
                    EventBus.getDefault().post(event);
                    EsLog.d("EsStarApiNotify", "post " + event);
                }
            };
        }

        // Returns at once; the post happens later on the pool thread, so subscribers in EventBus's
        // default posting mode run there, not on the caller's thread.
        executor.execute(simpleRunnable);
    }

}
