/*
 * Runs HybridActivity under Robolectric and checks both directions of its web bridge. Intent
 * extras and activity meta-data shape the top bar, window, theme and loaded URL. Calls on the
 * WebPage.Bridge JavaScript interface change the bar, menu, plugins and broadcasts. Host events
 * come back to the page as JavaScript evaluated in the HxWebView, which lastJs reads. start builds
 * each activity and caches its bridge and web view shadow, and the effects of bridge calls are
 * expected only after idle runs the main looper.
 */
package org.syvarel.hybridx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.talsaza.femas.common.manager.FmBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.syvarel.hybridx.plugin.HybridPlugin;
import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginCall;
import org.syvarel.hybridx.plugin.PluginContext;
import org.syvarel.hybridx.views.HxWebView;
import org.syvarel.hybridx.views.OptionSpinner;
import org.syvarel.hybridx.views.TabBar;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HybridActivityTest {

	/** Answers with the activity it got, and once more later from a worker thread. */
	public static class EchoPlugin implements HybridPlugin {
		/**
		 * Static, so they count instances across calls and activities; the plugin test resets them
		 * before it counts.
		 */
		static int made, destroyed;
		/**
		 * Kept so a test can send a second result from another thread after execute has returned.
		 */
		static PluginCall last;

		public EchoPlugin() {
			made++;
		}

		@Override
		public void execute(PluginCall cb, String name, String param) {
			last = cb;
			// The answer has the form name:param:activity class. For example, callPlugin(class,
			// "1001", "x", "c1") answers "1001:x:HybridActivity" to callback id c1.
			cb.sendResult(true, name + ":" + param + ":" + cb.getActivity().getClass().getSimpleName());
		}

		@Override
		public void destroy() {
			destroyed++;
		}
	}

	/**
	 * Covers the second plugin interface, which gets a PluginContext and answers failure with
	 * actionType|data, e.g. "2002|y".
	 */
	public static class NativeEcho implements INativePlugin {
		@Override
		public void execute(PluginContext context, String actionType, String data) {
			context.callback(false, actionType + "|" + data);
		}

		@Override
		public void destroy() {
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private HybridActivity activity;
	/**
	 * Both are reset by every start call, so they always belong to the most recently built
	 * activity.
	 */
	private WebPage.Bridge js;
	private ShadowWebView web;

	@After
	public void tearDown() {
		// The pool is a singleton; clearing it keeps a preloaded page from leaking into the next
		// test.
		PreloadPool.getInstance().clear();
	}

	/**
	 * A null argument leaves that extra out entirely, so the activity falls back to its defaults
	 * or meta-data. setup() runs the lifecycle through resume before the views are read.
	 */
	private ActivityController<HybridActivity> start(String uri, String options, String params) {
		Intent intent = new Intent(app, HybridActivity.class);
		if (uri != null) intent.putExtra("uri", uri);
		if (options != null) intent.putExtra("options", options);
		if (params != null) intent.putExtra("params", params);
		ActivityController<HybridActivity> controller = Robolectric.buildActivity(HybridActivity.class, intent).setup();
		activity = controller.get();
		WebPage page = page(activity);
		web = shadowOf((HxWebView) page.getChildAt(0));
		js = (WebPage.Bridge) web.getJavascriptInterface(WebPage.JS_NAME);
		return controller;
	}

	private static WebPage page(Activity activity) {
		// The test relies on this layout: the WebPage is child 1 of pageContainer and its
		// HxWebView is child 0.
		return (WebPage) ((ViewGroup) activity.findViewById(IdRes.pageContainer)).getChildAt(1);
	}

	private static void idle() {
		// Runs everything queued on the main looper, which is where bridge calls and worker-thread
		// results take effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String lastJs() {
		return web.getLastEvaluatedJavascript();
	}

	private static String event(String type, String value) {
		// Rebuilds the script the page is sent for an event; the window.onHybridEvent guard makes
		// a page without the handler ignore it. value goes in as raw JSON, e.g. event("tab", "0")
		// gives window.onHybridEvent&&onHybridEvent("tab",0).
		return "window.onHybridEvent&&onHybridEvent(\"" + type + "\"," + value + ")";
	}

	private static String result(String id, boolean ok, String value) {
		// Unlike event, the value is quoted as a string: result("c1", true, "x") gives
		// window.onHybridResult&&onHybridResult("c1",true,"x").
		return "window.onHybridResult&&onHybridResult(\"" + id + "\"," + ok + ",\"" + value + "\")";
	}

	@Test
	public void opensPageFromIntentWithOptionsApplied() {
		// The six-digit "#3264C8" becomes opaque 0xFF3264C8 on the toolbar. The status bar gets a
		// darker shade, here exactly 0.8 of each channel: 0x32 becomes 0x28, 0x64 becomes 0x50 and
		// 0xC8 becomes 0xA0.
		start("pages/quote.html?c=1", "{\"title\":\"Quote\",\"subTitle\":\"SHFE\",\"topBarBackgroundColor\":\"#3264C8\","
				+ "\"naviBarBackgroundColor\":\"#FF102030\",\"topBarForegroundStyle\":\"dark\",\"orientations\":1}", "{\"v\":1}");
		ActionBar bar = activity.getSupportActionBar();
		assertEquals("Quote", bar.getTitle());
		assertEquals("SHFE", bar.getSubtitle());
		assertTrue(bar.isShowing());
		assertEquals(0xFF3264C8, ((ColorDrawable) activity.findViewById(IdRes.toolbar).getBackground()).getColor());
		assertEquals(0xFF2850A0, activity.getWindow().getStatusBarColor());
		assertEquals(0xFF102030, activity.getWindow().getNavigationBarColor());
		// getThemeResId is private, so it is called through reflection. The "dark" foreground
		// style picks AppThemes.dark and sets the light status bar flag.
		assertEquals(AppThemes.dark, (int) ReflectionHelpers.callInstanceMethod(activity, "getThemeResId"));
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertEquals("file:///android_asset/pages/quote.html?c=1", web.getLastLoadedUrl());
		assertEquals("{\"v\":1}", js.getParams());

		// An absolute URL is loaded as given. With no foreground style the theme is
		// AppThemes.light, and "hidden" plus isFullscreen hide the bar and set the fullscreen
		// flag.
		start("https://127.0.0.1/p.html", "{\"topBarVisibility\":\"hidden\",\"isFullscreen\":true}", null);
		assertFalse(activity.getSupportActionBar().isShowing());
		assertEquals(AppThemes.light, (int) ReflectionHelpers.callInstanceMethod(activity, "getThemeResId"));
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
		assertEquals("https://127.0.0.1/p.html", web.getLastLoadedUrl());
	}

	// Activity meta-data fills only what the options leave empty
	@Test
	public void metaDataFillsWhatOptionsLeaveEmpty() throws Exception {
		// The meta-data is put into the shadow package manager before start, so onCreate can
		// already read it.
		ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, HybridActivity.class), 0);
		info.metaData = new Bundle();
		info.metaData.putString("topbar-background-color", "#FF00AA00");
		info.metaData.putString("topbar-visibility", "hidden");
		info.metaData.putString("navibar-background-color", "#FF0000AA");
		shadowOf(app.getPackageManager()).addOrUpdateActivity(info);

		start("a.html", "{\"topBarBackgroundColor\":\"#FFAA0000\"}", null);
		// The option's own color wins over the meta-data's. The navigation bar color and the
		// hidden bar come from the meta-data, because the options leave them out.
		assertEquals(0xFFAA0000, ((ColorDrawable) activity.findViewById(IdRes.toolbar).getBackground()).getColor());
		assertEquals(0xFF0000AA, activity.getWindow().getNavigationBarColor());
		assertFalse(activity.getSupportActionBar().isShowing());
	}

	// Page options: pulling past the top reloads, past the bottom asks for more; once per gesture
	@Test
	public void overScrollRefreshesAndLoadsMoreOncePerGesture() {
		start("a.html", "{\"pageRefreshEnabled\":true,\"pageLoadMoreEnabled\":true}", null);
		HxWebView view = (HxWebView) page(activity).getChildAt(0);
		// Two top over-scrolls inside one gesture give one reload, not two.
		overScroll(view, 0);
		overScroll(view, 0);
		assertEquals(1, web.getReloadInvocations());
		// ACTION_DOWN starts a new gesture, which rearms the trigger. A scrollY of 500 then counts
		// as past the bottom, so a loadMore event is sent and no reload.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		overScroll(view, 500);
		assertEquals(event("loadMore", "null"), lastJs());
		assertEquals(1, web.getReloadInvocations());
	}

	private static void overScroll(HxWebView view, int scrollY) {
		// onOverScrolled is protected, so it is called through reflection with scrollX 0, the
		// given scrollY, clampedX false and clampedY true.
		ReflectionHelpers.callInstanceMethod(view, "onOverScrolled", ReflectionHelpers.ClassParameter.from(int.class, 0),
				ReflectionHelpers.ClassParameter.from(int.class, scrollY), ReflectionHelpers.ClassParameter.from(boolean.class, false),
				ReflectionHelpers.ClassParameter.from(boolean.class, true));
	}

	@Test
	public void pageDrivesTopBar() {
		start("a.html", "{}", null);
		ActionBar bar = activity.getSupportActionBar();
		Toolbar toolbar = activity.findViewById(IdRes.toolbar);

		// The second argument of setTitleTabs is the selected index. Tapping tab 0 moves the
		// selection and sends a "tab" event with the index.
		js.setTitle("Trade", "Account");
		js.setTitleTabs("[\"Buy\",\"Sell\"]", 1);
		idle();
		assertEquals("Trade", bar.getTitle());
		assertEquals("Account", bar.getSubtitle());
		TabBar tabs = (TabBar) bar.getCustomView();
		assertEquals(2, tabs.getChildCount());
		assertTrue(tabs.getChildAt(1).isSelected());
		tabs.getChildAt(0).performClick();
		assertTrue(tabs.getChildAt(0).isSelected());
		assertEquals(event("tab", "0"), lastJs());

		// The options spinner replaces the tab bar as the custom view. Choosing position 1 sends a
		// "dropdown" event with 1.
		js.setTitleOptions("[\"Day\",\"Week\",\"Month\"]", 2);
		idle();
		OptionSpinner spinner = (OptionSpinner) bar.getCustomView();
		assertEquals(3, spinner.getCount());
		assertEquals(2, spinner.getSelectedItemPosition());
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
		assertEquals(event("dropdown", "1"), lastJs());

		js.hideTopBar(false);
		idle();
		assertFalse(bar.isShowing());
		js.showTopBar(false);
		idle();
		assertTrue(bar.isShowing());

		js.setTopBarBackgroundColor("#FF204060");
		idle();
		// An empty color after a valid one leaves the earlier color in place, as the checks below
		// show with 0xFF204060 still on the toolbar.
		js.setTopBarBackgroundColor("");
		js.setTopBarForegroundStyle("dark");
		idle();
		assertEquals(0xFF204060, ((ColorDrawable) toolbar.getBackground()).getColor());
		assertEquals(0xFF1A344D, activity.getWindow().getStatusBarColor());
		// Toolbar's title view is private, so it is read through reflection. The dark style
		// colours it with ColorRes.darkTitle.
		assertEquals(activity.getColor(ColorRes.darkTitle), ((android.widget.TextView) ReflectionHelpers.getField(toolbar, "mTitleTextView")).getCurrentTextColor());

		// setFullScreen(true) hides the bar and sets the fullscreen flag; false brings both back.
		js.setFullScreen(true);
		idle();
		assertFalse(bar.isShowing());
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
		js.setFullScreen(false);
		idle();
		assertTrue(bar.isShowing());
		assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	// The page's own menu items, whose taps go back to it
	@Test
	public void pageMenuItemsReportTaps() {
		start("a.html", "{}", null);
		// The menu items only show after invalidateMenu. onPrepareOptionsMenu fills a fresh
		// RoboMenu in array order, and choosing item 1 reports "menu" with that index.
		js.setMenuItems("[\"Share\",\"Help\"]");
		js.invalidateMenu();
		idle();
		RoboMenu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		assertEquals(2, menu.size());
		assertEquals("Help", menu.getItem(1).getTitle().toString());
		activity.onOptionsItemSelected(menu.getItem(1));
		assertEquals(event("menu", "1"), lastJs());
	}

	@Test
	public void backGoesToPageWhichStepsBackOrCloses() {
		start("a.html", "{}", null);
		// A back press does not finish the activity right away. It first asks the page with a
		// "back" event and waits for the script's answer.
		activity.onBackPressed();
		assertEquals(event("back", "null"), lastJs());
		web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
		// With history available, the home item asks the page again, and a null answer makes the
		// web view go back once; the activity stays open.
		web.setCanGoBack(true);
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(event("back", "null"), lastJs());
		web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(activity.isFinishing());

		// A back call from the page itself finishes the activity.
		js.back();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pluginCallReachesPluginAndResultReachesPage() {
		ActivityController<HybridActivity> controller = start("a.html", "{}", null);
		// The counters are static, so they are reset here before the plugin calls are counted.
		EchoPlugin.made = EchoPlugin.destroyed = 0;
		js.callPlugin(EchoPlugin.class.getName(), "1001", "x", "c1");
		idle();
		assertEquals(result("c1", true, "1001:x:HybridActivity"), lastJs());
		js.callPlugin(NativeEcho.class.getName(), "2002", "y", "c2");
		idle();
		assertEquals(result("c2", false, "2002|y"), lastJs());
		// An unknown class name and a class that is not a plugin both fail with "Unknown plugin: "
		// plus the name, so the page always gets an answer.
		js.callPlugin("org.syvarel.hybridx.NoSuchPlugin", "1", "", "c3");
		idle();
		assertEquals(result("c3", false, "Unknown plugin: org.syvarel.hybridx.NoSuchPlugin"), lastJs());
		// A class that is no plugin is not made.
		js.callPlugin("java.lang.Object", "1", "", "c4");
		idle();
		assertEquals(result("c4", false, "Unknown plugin: java.lang.Object"), lastJs());

		js.callPlugin(EchoPlugin.class.getName(), "1002", "z", "c5");
		idle();
		// The second call reuses the first EchoPlugin instance, and destroying the activity
		// destroys it exactly once.
		assertEquals(1, EchoPlugin.made);
		controller.pause().stop().destroy();
		assertEquals(1, EchoPlugin.destroyed);
	}

	// A result sent later from a worker thread reaches the page on the UI thread
	@Test
	public void resultsFromWorkerThreadsArriveOnUiThread() throws Exception {
		start("a.html", "{}", null);
		js.callPlugin(EchoPlugin.class.getName(), "1", "a", "c7");
		idle();
		Thread worker = new Thread(() -> EchoPlugin.last.sendResult(true, "later"));
		worker.start();
		worker.join();
		// Checked before idle: the worker's result has not been evaluated yet, so the earlier
		// answer is still the last one.
		assertEquals(result("c7", true, "1:a:HybridActivity"), lastJs());
		idle();
		assertEquals(result("c7", true, "later"), lastJs());
	}

	// WebPage tells the page of orientation (turning keeps the activity), activity and permission results
	@Test
	public void hostEventsReachPage() {
		ActivityController<HybridActivity> controller = start("a.html", "{}", null);
		// Switching to "+land" and applying the change keeps the same activity instance. The page
		// gets 2, the value of Configuration.ORIENTATION_LANDSCAPE.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertSame(activity, controller.get());
		assertEquals(event("orientation", "2"), lastJs());
		activity.onActivityResult(7, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/1")));
		// RESULT_OK is -1. The data URI is given as a string, with slashes escaped as "\/" in the
		// JSON.
		assertEquals(event("activityResult", "{\"requestCode\":7,\"resultCode\":-1,\"data\":\"content:\\/\\/x\\/1\"}"), lastJs());
		activity.onRequestPermissionsResult(3, new String[]{"android.permission.CAMERA"}, new int[]{0});
		// A grant result of 0 is PackageManager.PERMISSION_GRANTED, passed through as given.
		assertEquals(event("permissionResult", "{\"requestCode\":3,\"permissions\":[\"android.permission.CAMERA\"],\"grantResults\":[0]}"), lastJs());
	}

	// The app's broadcasts reach the shown page as events; the page's events go out as broadcasts
	@Test
	public void appBroadcastsAndPageEventsCrossTheBridge() {
		ActivityController<HybridActivity> controller = start("a.html", "{}", null);
		// A broadcast without data reaches the page as an event named after its action, with null
		// as the value.
		FmBroadcastManager.send(app, "TRADE_ONLINE_TIME_UP", null);
		idle();
		assertEquals(event("TRADE_ONLINE_TIME_UP", "null"), lastJs());
		// The page's event goes out as a broadcast whose action is the event name and whose "data"
		// extra holds the JSON text.
		js.event("LOGIN_ACCOUNT", "{\"action\":\"3\"}");
		idle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		assertEquals("LOGIN_ACCOUNT", last.getAction());
		assertEquals("{\"action\":\"3\"}", last.getStringExtra("data"));

		// After destroy the receiver no longer delivers, so the last script is still the earlier
		// event.
		controller.pause().stop().destroy();
		FmBroadcastManager.send(app, "ES_INIT_COMPLETED", null);
		idle();
		assertEquals(event("TRADE_ONLINE_TIME_UP", "null"), lastJs());
	}

	@Test
	public void preloadedPageGoesToMainPageOnly() {
		// With a pool ready and no uri, the main page comes from the pool. Its
		// MutableContextWrapper is repointed at the activity, it loads index.html, and the pool is
		// empty afterwards.
		PreloadPool.getInstance().init(app);
		start(null, null, null);
		WebPage page = page(activity);
		assertTrue(page.getContext() instanceof MutableContextWrapper);
		assertSame(activity, ((MutableContextWrapper) page.getContext()).getBaseContext());
		assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
		assertNull(PreloadPool.getInstance().take());

		PreloadPool.getInstance().init(app);
		// With an explicit uri, the page is built on the activity itself rather than a pooled
		// wrapper, and the pool is still expected to be empty afterwards.
		start("b.html", "{}", null);
		assertSame(activity, page(activity).getContext());
		assertNull(PreloadPool.getInstance().take());
	}

	// The fields FemasBaseApi sets text zoom 100 on, found the way it finds them
	@Test
	public void webViewFieldsReachableForTextZoom() throws Exception {
		start("a.html", "{}", null);
		HxWebView pageView = null;
		// The lookup goes by field type, not name, and takes the first match in each class. A
		// second field of type WebPage or HxWebView could therefore make it pick a different one.
		for (Field f : HybridActivity.class.getDeclaredFields()) {
			if (f.getType().equals(WebPage.class)) {
				f.setAccessible(true);
				for (Field pf : WebPage.class.getDeclaredFields()) {
					if (pf.getType().equals(HxWebView.class)) {
						pf.setAccessible(true);
						pageView = (HxWebView) pf.get(f.get(activity));
						break;
					}
				}
				break;
			}
		}
		pageView.getSettings().setTextZoom(100);
		assertSame(page(activity).getChildAt(0), pageView);
		assertEquals(100, pageView.getSettings().getTextZoom());

		String remote = "http://127.0.0.1:8080/news.html";
		RemoteActivity remoteActivity = Robolectric.buildActivity(RemoteActivity.class,
				new Intent(app, RemoteActivity.class).putExtra("uri", remote)).setup().get();
		// RemoteActivity's web view is found by the field name "webView", and the field's type
		// must stay HxWebView.
		Field field = RemoteActivity.class.getDeclaredField("webView");
		assertEquals(HxWebView.class, field.getType());
		field.setAccessible(true);
		HxWebView remoteView = (HxWebView) field.get(remoteActivity);
		assertEquals(remote, shadowOf(remoteView).getLastLoadedUrl());
	}
}
