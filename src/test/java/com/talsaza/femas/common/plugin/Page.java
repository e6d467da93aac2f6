/*
 * Starts a HybridActivity on index.html and drives its JavaScript bridge directly, so plugin tests
 * need no page script. call hands the bridge the plugin class name, action, data and a fresh
 * callback id. Results come back as script evaluated on the web view, which next turns into
 * strings; idle only drains queued UI work.
 */
package com.talsaza.femas.common.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.syvarel.hybridx.HybridActivity;
import org.syvarel.hybridx.IdRes;
import org.syvarel.hybridx.WebPage;
import org.syvarel.hybridx.views.HxWebView;

/** A HybridActivity page whose bridge the test calls as the page would; results read as "true:..."/"false:...". */
class Page {
    final HybridActivity activity;
    final WebPage page;
    private final ShadowWebView web;
    private final WebPage.Bridge js;
    private String last;
    private int ids;

    Page() {
        activity = Robolectric.buildActivity(HybridActivity.class, new Intent(RuntimeEnvironment.getApplication(), HybridActivity.class)
                .putExtra("uri", "index.html").putExtra("options", "{}")).setup().get();
        // The WebPage is the second child of the page container, and the HxWebView is its first
        // child.
        page = (WebPage) ((ViewGroup) activity.findViewById(IdRes.pageContainer)).getChildAt(1);
        HxWebView view = (HxWebView) page.getChildAt(0);
        web = shadowOf(view);
        // The bridge is the JavaScript interface registered under "HybridX".
        js = (WebPage.Bridge) web.getJavascriptInterface("HybridX");
        // Remembers the script already evaluated during setup, so next does not take it for a
        // result.
        last = web.getLastEvaluatedJavascript();
    }

    void call(Class<?> plugin, String action, String data) {
        // Callback ids run c1, c2, … and are unique within one Page.
        js.callPlugin(plugin.getName(), action, data, "c" + ++ids);
    }

    /** Runs the UI thread task by task until the page gets its next plugin result; null after 10 s. */
    String next() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Real time bounds the wait; while the looper has no task it sleeps 5 ms, because results
        // may be posted from background threads.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            looper.runOneTask();
            String s = web.getLastEvaluatedJavascript();
            // Compares by reference with the last script seen, and only a script starting with
            // window.onHybridResult counts as a result.
            if (s != last && s != null && s.startsWith("window.onHybridResult")) {
                last = s;
                // Takes the text from the first '(' up to the last character, wraps it in brackets
                // and parses it as a JSON array; element 1 is the success flag and element 2 the
                // result, so arguments (id, true, "50") give "true:50".
                String args = s.substring(s.indexOf('(') + 1, s.length() - 1);
                JSONArray a = new JSONArray("[" + args + "]");
                return a.getBoolean(1) + ":" + a.getString(2);
            }
        }
        return null;
    }

    /** Runs what the UI thread has now. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
