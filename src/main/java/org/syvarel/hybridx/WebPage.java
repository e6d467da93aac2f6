/*
 * Hosts one HxWebView in a FrameLayout and links it to native code through a JavaScript bridge
 * registered under JS_NAME. Bridge methods arrive off the UI thread and are reposted through
 * uiHandler. There they either create and run plugins, which are cached per page by class name, or
 * forward top-bar commands to the PageEventListener. Native code talks back to the page by
 * evaluating scripts built by eventScript and PageCall.sendResult. The released flag is set once
 * by destroy, and it stops every queued task and late callback from touching the destroyed
 * WebView. Callers set host, listener, uri and options, call load, and finish with destroy or
 * release.
 */
package org.syvarel.hybridx;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.talsaza.femas.common.manager.FmBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.plugin.HybridPlugin;
import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginCall;
import org.syvarel.hybridx.plugin.PluginContext;
import org.syvarel.hybridx.views.HxWebView;

import java.util.HashMap;
import java.util.Map;

/**
 * One hybrid page: an HxWebView and its bridge "HybridX". The page calls plugins by class name and
 * sends top-bar commands to the PageEventListener; results and host events go back to the page's
 * window.onHybridResult / window.onHybridEvent on the UI thread. While it shows in an activity, the
 * app broadcasts of APP_EVENTS reach the page as events, and the page's own events go out as app
 * broadcasts (FmBroadcastManager).
 */
public class WebPage extends FrameLayout {

	public interface PageEventListener {
		void onPageBack();

		void onPageEvent(String type, String data);

		void onPageSetFullScreen(boolean value);

		void onTopBarHide(boolean animated);

		void onTopBarMenuInvalidate();

		void onTopBarSetBackgroundColor(String color);

		void onTopBarSetForegroundStyle(String style);

		void onTopBarSetTitle(String title, String subTitle);

		void onTopBarSetTitleOptions(JSONArray options, int activeIndex);

		void onTopBarSetTitleTabs(JSONArray tabs, int activeIndex);

		void onTopBarShow(boolean animated);
	}

	public static final String JS_NAME = "HybridX";
	private static final String TAG = "WebPage";
	/**
	 * Broadcast actions subscribed to in setPageHost; each one reaches the page as an event of the
	 * same name, carrying the intent's "data" extra.
	 */
	private static final String[] APP_EVENTS = {"ES_INIT_COMPLETED", "FOREIGN_API_DISCONNECT", "FOREIGN_API_RECONNECT",
			"TRADE_ONLINE_TIME_UP", "APP_UPDATE"};

	/**
	 * Bound to the main looper, so bridge calls from the JavaScript thread and plugin results from
	 * worker threads reach the WebView on the UI thread.
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	// The only HxWebView field: FemasBaseApi finds it by reflection.
	private final HxWebView webView;
	/**
	 * Plugin instances keyed by class name, created lazily on the first call and kept until
	 * destroy; newPlugin builds nothing but HybridPlugin or INativePlugin, so every entry is one
	 * of the two.
	 */
	private final Map<String, Object> plugins = new HashMap<>();
	private Activity pageHost;
	private PageEventListener listener;
	private String pageUri;
	/**
	 * Volatile because the bridge's getParams reads it directly on the bridge thread instead of
	 * posting to the UI thread.
	 */
	private volatile String pageParams;
	/**
	 * Titles from setMenuItems; never null, because a null or malformed array resets it to an
	 * empty one.
	 */
	private JSONArray menuItems = new JSONArray();
	/**
	 * released is set once by destroy and checked by every deferred task; the other two flags gate
	 * the edge listener's reload and its loadMore event.
	 */
	private boolean refreshEnabled, loadMoreEnabled, released;
	private final BroadcastReceiver appEvents = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action becomes the event type and the "data" string extra becomes a quoted
			// string argument, or null when it is absent.
			sendEvent(intent.getAction(), intent.getStringExtra("data"));
		}
	};

	public WebPage(Context context) {
		super(context);
		webView = new HxWebView(context);
		// The page reaches this Bridge as window.HybridX; destroy removes it again before the
		// WebView is destroyed.
		webView.addJavascriptInterface(new Bridge(), JS_NAME);
		// Over-scrolling past the top reloads the page only when refresh is enabled; past the
		// bottom it sends a loadMore event with null data only when load more is enabled.
		webView.setEdgeListener(top -> {
			if (top && refreshEnabled) webView.reload();
			if (!top && loadMoreEnabled) sendEvent("loadMore", null);
		});
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** The activity plugins get; a preloaded page's context wrapper is pointed at it as well. */
	public void setPageHost(Activity host) {
		// pageHost is kept both for PageCall.getActivity and so that destroy can unregister
		// appEvents from the same activity.
		pageHost = host;
		FmBroadcastManager.listen(host, APP_EVENTS, appEvents);
		// Only a page built on a MutableContextWrapper, as PreloadPool builds it, is rebased; a
		// page constructed directly with an activity keeps that context.
		if (getContext() instanceof MutableContextWrapper) {
			((MutableContextWrapper) getContext()).setBaseContext(host);
		}
	}

	public void setListener(PageEventListener listener) {
		this.listener = listener;
	}

	public void setPageUri(String uri) {
		pageUri = uri;
	}

	public void setPageParams(String params) {
		pageParams = params;
	}

	public void setPageBackgroundColor(int color) {
		// 0 is treated as unset, which is what ColorParser returns for a missing or malformed
		// colour, so the WebView keeps its current background.
		if (color != 0) webView.setBackgroundColor(color);
	}

	public void setPageRefreshEnabled(boolean enabled) {
		refreshEnabled = enabled;
	}

	public void setPageLoadMoreEnabled(boolean enabled) {
		loadMoreEnabled = enabled;
	}

	public void setPageZoomDisabled(boolean disabled) {
		WebSettings settings = webView.getSettings();
		settings.setSupportZoom(!disabled);
		settings.setBuiltInZoomControls(!disabled);
		// The on-screen zoom buttons stay hidden either way; only zoom support and the built-in
		// zoom gesture follow the flag.
		settings.setDisplayZoomControls(false);
	}

	public void setPageScrollBarVisibility(String visibility) {
		// Only the word "hidden", in any letter case, hides both bars; null or any other value
		// shows them.
		boolean visible = !"hidden".equalsIgnoreCase(visibility);
		webView.setVerticalScrollBarEnabled(visible);
		webView.setHorizontalScrollBarEnabled(visible);
	}

	/** A uri without a scheme is a file in the app's assets. */
	public void load() {
		// With no uri, nothing loads and the page stays blank.
		if (pageUri == null || pageUri.isEmpty()) {
			Log.w(TAG, "no page uri");
			return;
		}
		String url = pageUri;
		if (Uri.parse(url).getScheme() == null) {
			url = "file:///android_asset/" + (url.startsWith("/") ? url.substring(1) : url);
		}
		webView.loadUrl(url);
	}

	/** The page decides: it returns true when it handled back, else the history or the host goes back. */
	public void handleBack() {
		// Once destroyed, the WebView must not be touched, so back is ignored.
		if (released) return;
		// evaluateJavascript hands back the script's value JSON-encoded; a page without
		// onHybridEvent, or one that returns anything but true, lets native back handling go
		// ahead.
		webView.evaluateJavascript(eventScript("back", null), value -> {
			// released is checked again because the page may be destroyed after the script was
			// sent and before this callback arrives.
			if ("true".equals(value) || released) return;
			if (webView.canGoBack()) {
				webView.goBack();
			} else if (listener != null) {
				listener.onPageBack();
			}
		});
	}

	public void handleMenuItem(int id) {
		// The id is the index prepareMenu assigned, so the page gets back the position of the
		// title in its own array.
		sendEvent("menu", id);
	}

	public void selectTab(int index) {
		sendEvent("tab", index);
	}

	public void selectDropdownItem(int index) {
		sendEvent("dropdown", index);
	}

	public void handleOrientationChange(int orientation) {
		sendEvent("orientation", orientation);
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Example: requestCode 7 with RESULT_OK sends an object with requestCode 7, resultCode
			// -1 and data set to the intent's data uri string; a null intent, or one without a
			// data uri, sends JSON null as data.
			sendEvent("activityResult", new JSONObject().put("requestCode", requestCode).put("resultCode", resultCode)
					.put("data", data == null || data.getDataString() == null ? JSONObject.NULL : data.getDataString()));
		} catch (JSONException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Both Java arrays are copied index for index, so permissions[i] still pairs with
		// grantResults[i] on the page side.
		JSONArray perms = new JSONArray();
		JSONArray grants = new JSONArray();
		for (String p : permissions) perms.put(p);
		for (int g : grantResults) grants.put(g);
		try {
			sendEvent("permissionResult", new JSONObject().put("requestCode", requestCode).put("permissions", perms).put("grantResults", grants));
		} catch (JSONException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}

	/** Adds the page's own menu items; an item's id is its index. */
	public void prepareMenu(Menu menu) {
		for (int i = 0; i < menuItems.length(); ++i) {
			// Each item's order equals its id, so the titles keep the page's order; each shows on
			// the bar when there is room.
			menu.add(Menu.NONE, i, i, menuItems.optString(i)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	public void pause() {
		// Guarded because the host's later lifecycle calls can come after destroy has already torn
		// the WebView down.
		if (!released) webView.onPause();
	}

	public void resume() {
		if (!released) webView.onResume();
	}

	/** A WebView has no stopped state of its own: pause() has already paused it. */
	public void stop() {
		Log.d(TAG, "stop() " + pageUri);
	}

	/** Destroys the plugins and the WebView; safe to call more than once. */
	public void destroy() {
		if (released) return;
		// Set before any teardown, so tasks already queued on uiHandler and late script callbacks
		// see it and skip the dead WebView.
		released = true;
		// Without a host, appEvents was never registered by setPageHost, so there is nothing to
		// unregister.
		if (pageHost != null) pageHost.unregisterReceiver(appEvents);
		for (Object plugin : plugins.values()) {
			// Every cached entry is one of the two plugin types, so the cast in the else branch
			// holds.
			if (plugin instanceof HybridPlugin) ((HybridPlugin) plugin).destroy();
			else ((INativePlugin) plugin).destroy();
		}
		plugins.clear();
		// The WebView is detached from this layout and loses its bridge before loading stops and
		// it is destroyed.
		removeView(webView);
		webView.removeJavascriptInterface(JS_NAME);
		webView.stopLoading();
		webView.destroy();
	}

	public void release() {
		// Besides destroying, this drops the listener and the host, so the page no longer refers
		// to either.
		destroy();
		listener = null;
		pageHost = null;
	}

	private void runOnUi(Runnable r) {
		// Runs at once when already on the main thread; from any other thread, such as a plugin's
		// worker, the task is queued on uiHandler.
		if (Looper.myLooper() == Looper.getMainLooper()) r.run();
		else uiHandler.post(r);
	}

	private static String eventScript(String type, Object data) {
		// Strings become quoted JavaScript string literals, while other objects go in raw through
		// toString, so numbers, JSONObject and JSONArray arrive as JavaScript values. Example:
		// ("tab", 2) gives onHybridEvent("tab",2).
		String value = data == null ? "null" : data instanceof String ? JSONObject.quote((String) data) : data.toString();
		// The && guard turns the script into a no-op on pages that define no window.onHybridEvent.
		return "window.onHybridEvent&&onHybridEvent(" + JSONObject.quote(type) + "," + value + ")";
	}

	private void sendEvent(String type, Object data) {
		// Callable from any thread, including the broadcast receiver, the edge listener and host
		// callbacks; released is checked on the UI thread right before evaluation.
		runOnUi(() -> {
			if (!released) webView.evaluateJavascript(eventScript(type, data), null);
		});
	}

	private void invokePlugin(String className, String action, String data, PageCall call) {
		Object plugin = plugins.get(className);
		if (plugin == null) {
			plugin = newPlugin(className);
			// A class that fails to load is not cached, so every later call with the same name
			// runs newPlugin again and answers with the unknown-plugin error.
			if (plugin != null) plugins.put(className, plugin);
		}
		// A RuntimeException thrown while execute runs becomes a failure result carrying the
		// exception text, so the page's callback still fires; other throwables are not caught
		// here.
		try {
			if (plugin instanceof HybridPlugin) {
				((HybridPlugin) plugin).execute(call, action, data);
			} else if (plugin instanceof INativePlugin) {
				((INativePlugin) plugin).execute(call, action, data);
			} else {
				call.sendResult(false, "Unknown plugin: " + className);
			}
		} catch (RuntimeException e) {
			Log.e(TAG, Log.getStackTraceString(e));
			call.sendResult(false, e.toString());
		}
	}

	/** Only a HybridPlugin or INativePlugin class with a no-arg constructor is made; else null. */
	private static Object newPlugin(String className) {
		try {
			// Passing false delays static initialisation until the type check passes, so a class
			// of the wrong type is never initialised here.
			Class<?> cls = Class.forName(className, false, WebPage.class.getClassLoader());
			if (!HybridPlugin.class.isAssignableFrom(cls) && !INativePlugin.class.isAssignableFrom(cls)) return null;
			// A class without a no-arg constructor, or whose constructor throws, ends in the catch
			// below and yields null.
			return cls.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			Log.w(TAG, "plugin " + className + ": " + e);
			return null;
		}
	}

	private static JSONArray parseArray(String json) {
		try {
			// Null input gives null without a log entry; malformed JSON is logged and also gives
			// null, which the listener methods and setMenuItems receive as is.
			return json == null ? null : new JSONArray(json);
		} catch (JSONException e) {
			Log.w(TAG, "bad JSON array: " + json);
			return null;
		}
	}

	/** One plugin call: both the PluginCall and the PluginContext of the plugin. */
	private class PageCall implements PluginCall, PluginContext {
		/**
		 * The id the page passed to callPlugin, echoed back as the first argument so the page can
		 * match each result to its request.
		 */
		private final String callbackId;

		PageCall(String callbackId) {
			this.callbackId = callbackId;
		}

		@Override
		public Activity getActivity() {
			// Null when setPageHost was never called, and again after release.
			return pageHost;
		}

		@Override
		public void sendResult(boolean success, String result) {
			// Example: id "cb1", success true and result "ok" give
			// onHybridResult("cb1",true,"ok"); the string is built on the calling thread and only
			// the finished script crosses to the UI thread.
			String js = "window.onHybridResult&&onHybridResult(" + JSONObject.quote(callbackId) + "," + success + "," + JSONObject.quote(result) + ")";
			runOnUi(() -> {
				if (!released) webView.evaluateJavascript(js, null);
			});
		}

		@Override
		public void callback(boolean success, String result) {
			// The INativePlugin side of the same call is identical to sendResult, so both plugin
			// kinds reach the page the same way.
			sendResult(success, result);
		}
	}

	/**
	 * A deferred call on the listener that toListener runs only once a listener is present.
	 */
	private interface Command {
		void run(PageEventListener listener);
	}

	/** The page's one JavaScript interface, "HybridX". Calls arrive on a bridge thread and run on the UI thread. */
	public class Bridge {
		private void post(Runnable r) {
			// Every bridge call is queued, even one made from the UI thread, and it is dropped if
			// the page was destroyed before it runs.
			uiHandler.post(() -> {
				if (!released) r.run();
			});
		}

		private void toListener(Command command) {
			post(() -> {
				// The listener is read when the task runs, not when the page called, so one that
				// was set or cleared in between is the one that counts.
				if (listener != null) command.run(listener);
			});
		}

		@JavascriptInterface
		public void callPlugin(String className, String action, String data, String callbackId) {
			// The PageCall is created on the UI thread, and plugin lookup, creation and execute
			// all run there too.
			post(() -> invokePlugin(className, action, data, new PageCall(callbackId)));
		}

		@JavascriptInterface
		public String getParams() {
			// Answers synchronously on the bridge thread, which is why the field is volatile; null
			// params read as an empty string.
			return pageParams == null ? "" : pageParams;
		}

		@JavascriptInterface
		public String getAppUpdateConfig() {
			// Also answered synchronously; PreloadPool's synchronized getter gives the bridge
			// thread the latest stored value, or an empty string.
			return PreloadPool.getInstance().getAppUpdateConfig();
		}

		@JavascriptInterface
		public void back() {
			// Goes straight to the listener without checking the web history, unlike handleBack.
			toListener(PageEventListener::onPageBack);
		}

		@JavascriptInterface
		public void event(String type, String data) {
			// Each page event is sent twice: first through FmBroadcastManager with this page's
			// context, which for a preloaded page is the host activity after setPageHost, then to
			// the listener. Both tasks are queued, so they run in that order.
			post(() -> FmBroadcastManager.send(getContext(), type, data));
			toListener(l -> l.onPageEvent(type, data));
		}

		@JavascriptInterface
		public void setFullScreen(boolean value) {
			toListener(l -> l.onPageSetFullScreen(value));
		}

		@JavascriptInterface
		public void showTopBar(boolean animated) {
			toListener(l -> l.onTopBarShow(animated));
		}

		@JavascriptInterface
		public void hideTopBar(boolean animated) {
			toListener(l -> l.onTopBarHide(animated));
		}

		@JavascriptInterface
		public void setTopBarBackgroundColor(String color) {
			toListener(l -> l.onTopBarSetBackgroundColor(color));
		}

		@JavascriptInterface
		public void setTopBarForegroundStyle(String style) {
			toListener(l -> l.onTopBarSetForegroundStyle(style));
		}

		@JavascriptInterface
		public void setTitle(String title, String subTitle) {
			toListener(l -> l.onTopBarSetTitle(title, subTitle));
		}

		@JavascriptInterface
		public void setTitleTabs(String tabs, int activeIndex) {
			// A null or malformed tabs string reaches the listener as a null array; activeIndex is
			// passed through unchecked.
			toListener(l -> l.onTopBarSetTitleTabs(parseArray(tabs), activeIndex));
		}

		@JavascriptInterface
		public void setTitleOptions(String options, int activeIndex) {
			// As with tabs, bad JSON arrives as null and the index is not checked.
			toListener(l -> l.onTopBarSetTitleOptions(parseArray(options), activeIndex));
		}

		@JavascriptInterface
		public void setMenuItems(String titles) {
			post(() -> {
				JSONArray items = parseArray(titles);
				// The new titles show only after the host rebuilds its menu, which invalidateMenu
				// asks it to do.
				menuItems = items == null ? new JSONArray() : items;
			});
		}

		@JavascriptInterface
		public void invalidateMenu() {
			toListener(PageEventListener::onTopBarMenuInvalidate);
		}
	}
}
