/*
 * Records every AbstractEvent posted on the default EventBus, so SDK tests can assert on what the
 * SDK posts without FemasEstarApi. Events can be looked up by class, action and optionally
 * contract number, or polled for until they arrive. register creates and subscribes an instance,
 * and each test must call unregister. start brings both streams up, then clears the record so each
 * test sees only its own events.
 */
package com.zenbenia.data.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.star.mobile.StarApiAndroid;
import com.zenbenia.data.api.event.AbstractAPIEvent;
import com.zenbenia.data.api.event.AbstractEvent;
import com.zenbenia.data.api.event.HisQuoteEvent;
import com.zenbenia.data.api.event.QuoteEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects what the SDK posts on EventBus, as FemasEstarApi would receive it.
 */
public class EsEvents {

    /**
     * Events are added on whichever thread posts them while the test thread reads, hence the
     * copy-on-write list.
     */
    public final List<AbstractEvent> got = new CopyOnWriteArrayList<>();

    @Subscribe
    public void on(AbstractEvent event) {
        got.add(event);
    }

    public static EsEvents register() {
        EsEvents events = new EsEvents();
        EventBus.getDefault().register(events);
        return events;
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    public AbstractAPIEvent find(Class<?> type, int action, String contractNo) {
        for (AbstractEvent e : got) {
            AbstractAPIEvent event = (AbstractAPIEvent) e;
            // A null contractNo matches any contract; the first match in arrival order wins.
            if (type.isInstance(e) && e.getAction() == action
                    && (contractNo == null || contractNo.equals(event.getContractNo()))) {
                return event;
            }
        }
        return null;
    }

    public AbstractAPIEvent await(Class<?> type, int action, String contractNo) throws InterruptedException {
        // Polls every 50 ms up to 100 times, about five seconds, then fails listing all received
        // events; fail throws, so the null return is never reached.
        for (int i = 0; i < 100; i++) {
            AbstractAPIEvent event = find(type, action, contractNo);
            if (event != null) {
                return event;
            }
            Thread.sleep(50);
        }
        fail("no " + type.getSimpleName() + " " + action + " " + contractNo + " in " + got);
        return null;
    }

    /**
     * Starts the SDK as FemasEstarApi does and waits for both streams' init-complete.
     */
    public void start(Application app) throws InterruptedException {
        assertEquals(0, EsDataApi.initDataAPI(app, "SDK01"));
        assertEquals(0, EsDataApi.startUpDataAPI());
        await(QuoteEvent.class, 34, null);
        await(HisQuoteEvent.class, 66, null);
        // Events of this session only from here on.
        got.clear();
    }

    public static void grant(String contractNo) {
        // Entitlement is switched on in the simulated SDK itself, one contract at a time.
        StarApiAndroid.S_GrantPermission(contractNo);
    }
}
