/*
 * Shared harness for the estar tests. The constructor drops any earlier FemasEstarApi and starts
 * recording three broadcasts, and start runs init and reports the network as available. openPage
 * builds a HybridActivity and takes its HybridX bridge, and call sends a plugin call through it,
 * so openPage must run before call. pump steps the main looper and records each new onHybridResult
 * script. await, results, count and silent poll those records against real-time limits.
 */
package com.talsaza.femas.estar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.talsaza.femas.common.manager.FmBroadcastManager;
import com.talsaza.femas.estar.api.FemasEstarApi;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWebView;
import org.syvarel.hybridx.HybridActivity;
import org.syvarel.hybridx.IdRes;
import org.syvarel.hybridx.WebPage;
import org.syvarel.hybridx.views.HxWebView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Starts FemasEstarApi afresh on the stand-in market file and drives plugins through a page. */
public class EstarTestSupport {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Action names of the three watched broadcasts, in the order they were received.
     */
    public final List<String> broadcasts = new CopyOnWriteArrayList<>();
    public final List<String> results = new CopyOnWriteArrayList<>();
    private ShadowWebView web;
    private WebPage.Bridge bridge;
    /**
     * pump compares against this by reference, so a script already recorded is skipped while a
     * later String object with the same text counts again.
     */
    private String lastJs;

    public EstarTestSupport() throws Exception {
        // Clearing first means the listener and any later init work on a new instance.
        close();
        FmBroadcastManager.listen(app, new String[]{"ES_INIT_COMPLETED", "FOREIGN_API_DISCONNECT",
                "FOREIGN_API_RECONNECT"}, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        });
    }

    /** Drops the FemasEstarApi instance, so that no later test gets its event handling. */
    public static void close() throws Exception {
        FemasEstarApi old = FemasEstarApi.getInstance();
        // Unregisters the old instance from the default EventBus, then clears the private static
        // instance field so that the next getInstance builds a new one.
        if (EventBus.getDefault().isRegistered(old)) EventBus.getDefault().unregister(old);
        Field f = FemasEstarApi.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // The app's own start registered the old instance's network callback.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Iterates over a copy because each unregister removes an entry from the set being read.
        for (ConnectivityManager.NetworkCallback cb : new java.util.ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            cm.unregisterNetworkCallback(cb);
        }
    }

    public ConnectivityManager.NetworkCallback networkCallback() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first registered callback; after close this is the one that the current instance's
        // init registered.
        return shadowOf(cm).getNetworkCallbacks().iterator().next();
    }

    /** init, the network comes up, and both streams report ready. */
    public void start() {
        FemasEstarApi.getInstance().init(app, "ES0001");
        // Network 1 is reported available by hand, then the test waits for ES_INIT_COMPLETED.
        networkCallback().onAvailable(ShadowNetwork.newInstance(1));
        await(() -> broadcasts.contains("ES_INIT_COMPLETED"));
    }

    public void openPage() {
        HybridActivity a = Robolectric.buildActivity(HybridActivity.class, new Intent(app, HybridActivity.class)
                .putExtra("uri", "index.html").putExtra("options", "{}")).setup().get();
        WebPage page = (WebPage) ((ViewGroup) a.findViewById(IdRes.pageContainer)).getChildAt(1);
        HxWebView view = (HxWebView) page.getChildAt(0);
        web = shadowOf(view);
        bridge = (WebPage.Bridge) web.getJavascriptInterface("HybridX");
    }

    public void call(Class<?> plugin, String action, String data, String id) {
        bridge.callPlugin(plugin.getName(), action, data, id);
        pump();
    }

    /** Runs the UI thread task by task, keeping each result the page is sent as "id|success|text" (events are passed over). */
    public void pump() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (true) {
            String js = web == null ? null : web.getLastEvaluatedJavascript();
            // Only onHybridResult scripts count as results; the text between the first "(" and the
            // last character is parsed as a JSON array of id, success and text.
            if (js != null && js != lastJs && js.startsWith("window.onHybridResult")) {
                lastJs = js;
                try {
                    JSONArray a = new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.length() - 1) + "]");
                    results.add(a.getString(0) + "|" + a.getBoolean(1) + "|" + a.getString(2));
                } catch (Exception e) {
                    throw new AssertionError(js, e);
                }
            }
            // The script is checked before each task runs, so a result produced by the last task
            // is recorded before pump returns on an idle looper.
            if (main.isIdle()) return;
            main.runOneTask();
        }
    }

    /** Waits (5 s at most) until cond holds, running the UI thread meanwhile. */
    public void await(BooleanSupplier cond) {
        // Uses real time, not the looper clock, so results produced off the UI thread get a chance
        // to arrive between sleeps; a timeout fails and lists every result received.
        long end = System.currentTimeMillis() + 5000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out; page got " + results);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            pump();
        }
    }

    /** The results for id (waiting until there are count of them). */
    public List<String> results(String id, int count) {
        List<String> got = new CopyOnWriteArrayList<>();
        // got is rebuilt from all results on every poll, so it ends up holding each result for id,
        // without its "id|" prefix, once at least count of them exist.
        await(() -> {
            got.clear();
            for (String r : results) if (r.startsWith(id + "|")) got.add(r.substring(id.length() + 1));
            return got.size() >= count;
        });
        return got;
    }

    public int count(String id) {
        // Pumps once so results from tasks already queued are counted, without waiting for more.
        pump();
        int n = 0;
        for (String r : results) if (r.startsWith(id + "|")) n++;
        return n;
    }

    public String result(String id) {
        return results(id, 1).get(0);
    }

    /** No result for id arrives within 300 ms. */
    public boolean silent(String id) {
        // Polls for 300 ms of real time and returns false as soon as any result for id exists,
        // including one recorded before this call.
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            pump();
            for (String r : results) if (r.startsWith(id + "|")) return false;
        }
        return true;
    }
}
