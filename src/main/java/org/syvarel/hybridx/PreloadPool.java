/*
 * Process-wide singleton whose lock guards one prebuilt WebPage and a JSON string of app-update
 * settings. init builds the page around a MutableContextWrapper of the application. take hands
 * that page to one caller and empties the slot, and clear destroys a page nobody claimed.
 */
package org.syvarel.hybridx;

import android.app.Application;
import android.content.MutableContextWrapper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one WebPage made ahead of the first HybridActivity (the WebView engine starts then), and the
 * app-update settings the page reads through HybridX.getAppUpdateConfig().
 */
public class PreloadPool {

	private static final PreloadPool instance = new PreloadPool();

	private WebPage page;
	private String appUpdateConfig = "";

	public static PreloadPool getInstance() {
		return instance;
	}

	/** Must run on the UI thread. The page's context is pointed at its activity by WebPage.setPageHost. */
	public synchronized void init(Application app) {
		if (page == null) {
			// The wrapper lets the page later be rebased onto an activity instead of staying bound
			// to the application context.
			page = new WebPage(new MutableContextWrapper(app));
		}
	}

	public synchronized WebPage take() {
		WebPage ready = page;
		// Emptying the slot means each page goes to exactly one taker; later calls return null
		// until init runs again.
		page = null;
		return ready;
	}

	public synchronized void clear() {
		if (page != null) {
			page.release();
			page = null;
		}
	}

	public synchronized void setAppUpdateConfig(String host, String key, String secret, boolean autoPop) {
		try {
			// Stays an empty string until the first successful call; a later call replaces all
			// four values together.
			appUpdateConfig = new JSONObject().put("host", host).put("key", key).put("secret", secret).put("autoPop", autoPop).toString();
		} catch (JSONException e) {
			Log.e("PreloadPool", Log.getStackTraceString(e));
		}
	}

	public synchronized String getAppUpdateConfig() {
		return appUpdateConfig;
	}
}
