/*
 * Hosts one WebPage view below a toolbar and acts as its PageEventListener. onCreate relies on
 * BaseActivity.onCreate having merged the page options. On a fresh start of the main page it
 * adopts the page from PreloadPool; otherwise it creates a new one. It then configures and loads
 * the page and inserts it into the page container. Lifecycle, menu, permission, activity-result
 * and configuration events are forwarded to the page, and the page's callbacks change the toolbar,
 * system bars and full-screen mode. Back navigation makes a round trip: system back and the up
 * button go to the page, whose onPageBack posts a message that finally performs the default back.
 */
package org.syvarel.hybridx;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.syvarel.hybridx.util.ColorParser;
import org.syvarel.hybridx.views.OptionSpinner;
import org.syvarel.hybridx.views.TabBar;

public class HybridActivity extends BaseActivity implements WebPage.PageEventListener {

	/**
	 * Handler bound to the looper of the thread that creates it in onCreate, which turns message
	 * 100 into the default back action. The weak reference lets a destroyed activity be collected
	 * while a message is pending, in which case the message is dropped.
	 */
	private static class BackHandler extends Handler {
		private WeakReference<HybridActivity> activityRef;

		BackHandler(HybridActivity act) {
			activityRef = new WeakReference<HybridActivity>(act);
		}

		@Override
		public void handleMessage(Message msg) {
			HybridActivity act = activityRef.get();
			if (act == null) return;
			if (100 == msg.what) {
				act.goBack();
			}
		}
	}

	private BackHandler backHandler;

	private WebPage pagePanel;
	/**
	 * Lets onResume skip pagePanel.resume() on the resume that follows onCreate; later resumes
	 * call it.
	 */
	private boolean firstResume = true;

	private void clearNavHideFlag() {
		getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION));
	}

	/**
	 * Calls BaseActivity.onBackPressed directly, bypassing this class's override, which would hand
	 * the press to the page again; the stopped check there still applies.
	 */
	private void goBack() {
		super.onBackPressed();
	}

	/**
	 * The null checks make callbacks that arrive after onDestroy has cleared pagePanel into
	 * no-ops.
	 */
	private void dispatchDropdownSelection(int index) {
		if (pagePanel != null) {
			pagePanel.selectDropdownItem(index);
		}
	}

	/**
	 * Adds LAYOUT_HIDE_NAVIGATION to the current flags and removes it again 10 ms later on this
	 * thread's looper, keeping every other flag; it runs after the top bar is shown or hidden.
	 */
	private void scheduleNavHideFlagClear() {
		getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		new Handler().postDelayed(this::clearNavHideFlag, 10);
	}

	private void dispatchTabSelection(int index) {
		if (pagePanel != null) {
			pagePanel.selectTab(index);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("HybridActivity", String.format("onActivityResult(%d, %d)", requestCode, resultCode));
		if (pagePanel != null) {
			pagePanel.handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		Log.d("HybridActivity", "HybridActivity.onBackPressed()");
		// No back happens here; the page decides, and calls onPageBack when the activity should
		// actually go back.
		if (pagePanel != null) {
			pagePanel.handleBack();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The page learns the new orientation before the framework's own handling in super.
		if (pagePanel != null) {
			pagePanel.handleOrientationChange(newConfig.orientation);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// BaseActivity.onCreate has already applied the theme and bars, so the fields read below
		// hold the merged options.
		super.onCreate(savedInstanceState);

		Log.d("HybridActivity", "onCreate()");

		setContentView(LayoutRes.mainLayout);

		backHandler = new BackHandler(this);

		Intent intent = getIntent();
		String pageParams = intent.getStringExtra("params");
		Log.d("HybridActivity", "pageParams = " + pageParams);

		// Top-bar
		RelativeLayout webPageContainer = findViewById(IdRes.pageContainer);

		Toolbar toolbar = findViewById(IdRes.toolbar);
		if (toolbar != null) {
			// A zero colour means none was configured, so the layout's own toolbar background is
			// kept.
			if (topBarBackgroundColor != 0) {
				toolbar.setBackgroundColor(topBarBackgroundColor);
			}
			setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			// Only secondary pages show the up arrow, which onOptionsItemSelected routes to
			// onBackPressed.
			actionBar.setHomeButtonEnabled(!mainPage);
			actionBar.setDisplayHomeAsUpEnabled(!mainPage);
			if (title != null) actionBar.setTitle(title);
			if (subTitle != null) actionBar.setSubtitle(subTitle);
			if ("hidden".equalsIgnoreCase(topBarVisibility)) {
				actionBar.hide();
			}
		}

		// WebView remote debugging is switched on only for debuggable builds.
		final boolean debugEnabled = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		if (debugEnabled) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		// Preload Page
		WebPage preloadPage = PreloadPool.getInstance().take();
		PreloadPool.getInstance().clear();
		if (mainPage) {
			if (savedInstanceState == null) {
				pagePanel = preloadPage;
			} else {
				if (preloadPage != null) {
					preloadPage.release();
				}
			}
		} else {
			if (preloadPage != null) {
				preloadPage.release();
			}
		}
		if (pagePanel == null) {
			pagePanel = new WebPage(this);
			Log.d("HybridActivity", "No-Preload");
		}
		// A reused preloaded page gets the same setters as a fresh one before load() is called.
		pagePanel.setPageHost(this);
		pagePanel.setPageUri(pageUri);
		pagePanel.setPageParams(pageParams);
		pagePanel.setPageBackgroundColor(pageBackgroundColor);
		pagePanel.setPageRefreshEnabled(pageRefreshEnabled);
		pagePanel.setPageLoadMoreEnabled(pageLoadMoreEnabled);
		pagePanel.setPageZoomDisabled(pageZoomDisabled);
		pagePanel.setPageScrollBarVisibility(pageScrollBarVisibility);
		pagePanel.setListener(this);
		pagePanel.load();

		// A preloaded page may still be attached elsewhere; it must be detached, because addView
		// throws for a view that already has a parent.
		ViewGroup pagePanelParent = (ViewGroup) pagePanel.getParent();
		if (pagePanelParent != null) {
			pagePanelParent.removeView(pagePanel);
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, IdRes.toolbar);

		webPageContainer.removeView(pagePanel);
		// Index 1 requires the container to already hold at least one child; otherwise addView
		// throws IndexOutOfBoundsException. The params make the page fill the space below the
		// toolbar.
		webPageContainer.addView(pagePanel, 1, params);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		Log.d("HybridActivity", "onDestroy()");
		// Clearing pagePanel makes later forwarded callbacks no-ops through their null checks.
		if (pagePanel != null) {
			pagePanel.release();
			pagePanel = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The up button is treated like system back and handed to the page; other item ids go to
		// the page's menu handler.
		if (id == android.R.id.home) {
			onBackPressed();
		} else {
			if (pagePanel != null) {
				pagePanel.handleMenuItem(id);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPageBack() {
		// Posting defers the back to the handler's looper, so it runs after the current page
		// callback returns, whichever thread calls this.
		Message msg = new Message();
		msg.what = 100;
		backHandler.sendMessage(msg);
	}

	@Override
	public void onPageEvent(String type, String data) {
		Log.d("HybridActivity", "onPageEvent() name=" + type + " data=" + data);
	}

	@Override
	public void onPageSetFullScreen(boolean value) {
		setFullScreen(value);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (value) {
				actionBar.hide();
			} else {
				if (!"hidden".equalsIgnoreCase(topBarVisibility)) {
					actionBar.show();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		Log.d("HybridActivity", "onPause()");
		if (pagePanel != null) {
			pagePanel.pause();
			// A finishing activity destroys the page as early as onPause; onDestroy then releases
			// it.
			if (isFinishing()) {
				pagePanel.destroy();
			}
		}
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The page rebuilds the menu from scratch each time; onTopBarMenuInvalidate triggers this
		// through invalidateOptionsMenu.
		menu.clear();
		if (pagePanel != null) {
			pagePanel.prepareMenu(menu);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (pagePanel != null) {
			pagePanel.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("HybridActivity", "onResume()");
		if (pagePanel != null && !firstResume) {
			pagePanel.resume();
		}
		if (firstResume) {
			firstResume = false;
		}
	}

	@Override
	protected void onStop() {
		Log.d("HybridActivity", "onStop()");
		if (pagePanel != null) {
			pagePanel.stop();
		}
		super.onStop();
	}

	@Override
	public void onTopBarHide(boolean animated) {
		// Ignored in full screen and when already hidden. Otherwise the hidden state makes
		// applySystemBars give a transparent status bar with content laid out beneath it.
		if (fullScreen) return;
		if (!"hidden".equalsIgnoreCase(topBarVisibility)) {
			topBarVisibility = "hidden";
			applySystemBars();
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
			scheduleNavHideFlagClear();
		}
	}

	@Override
	public void onTopBarMenuInvalidate() {
		invalidateOptionsMenu();
	}

	@Override
	public void onTopBarSetBackgroundColor(String color) {
		// Colour changes are dropped while the top bar is hidden or when no colour is given.
		if ("hidden".equalsIgnoreCase(topBarVisibility)) {
			return;
		}
		if (color == null || color.isEmpty()) {
			return;
		}
		topBarBackgroundColor = ColorParser.parse(color);
		Toolbar toolbar = findViewById(IdRes.toolbar);
		if (toolbar != null) {
			toolbar.setBackgroundColor(topBarBackgroundColor);
		}
		getWindow().setStatusBarColor(darken(topBarBackgroundColor));
		setTaskDescription(new ActivityManager.TaskDescription((title == null) ? "" : title, null, topBarBackgroundColor));
		// The navigation bar follows the top bar only when no navigation colour was configured,
		// matching the fallback in BaseActivity.onCreate.
		if (naviBarBackgroundColor == 0) {
			getWindow().setNavigationBarColor(topBarBackgroundColor);
		}
	}

	@Override
	public void onTopBarSetForegroundStyle(String style) {
		// Any style other than "dark", including null, gets light title colours, and
		// applySystemBars drops the dark status bar icon flag.
		topBarForegroundStyle = style;
		applySystemBars();
		Toolbar toolbar = findViewById(IdRes.toolbar);
		if (toolbar != null) {
			Resources resources = getResources();
			if ("dark".equalsIgnoreCase(style)) {
				toolbar.setTitleTextColor(resources.getColor(ColorRes.darkTitle));
				toolbar.setSubtitleTextColor(resources.getColor(ColorRes.darkSubtitle));
			} else {
				toolbar.setTitleTextColor(resources.getColor(ColorRes.lightTitle));
				toolbar.setSubtitleTextColor(resources.getColor(ColorRes.lightSubtitle));
			}
		}
	}

	@Override
	public void onTopBarSetTitle(String title, String subTitle) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar == null) {
			return;
		}
		// Removing the custom view drops any spinner or tab bar, so the plain title and subtitle
		// show.
		actionBar.setCustomView(null);
		actionBar.setTitle(title);
		actionBar.setSubtitle(subTitle);
	}

	@Override
	public void onTopBarSetTitleOptions(JSONArray options, int activeIndex) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar == null) {
			return;
		}
		// The previous custom view is removed first, so null or empty options leave the bar
		// without one.
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(null);
		if (options == null || options.length() == 0) {
			return;
		}
		OptionSpinner spinner = new OptionSpinner(this);
		// Choosing an entry forwards its index to the page.
		spinner.setListener(index -> dispatchDropdownSelection(index));
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, LayoutRes.spinnerItem);
		for (int i = 0; i < options.length(); ++i) {
			adapter.add(options.optString(i));
		}
		spinner.setAdapter(adapter);
		// Wrap-content width, match-parent height, centred.
		actionBar.setCustomView(spinner, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		spinner.setSelection(activeIndex);
	}

	@Override
	public void onTopBarSetTitleTabs(JSONArray tabs, int activeIndex) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar == null) {
			return;
		}
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(null);
		if (tabs == null || tabs.length() == 0) {
			return;
		}
		TabBar tabBar = new TabBar(this);
		tabBar.setListener(index -> dispatchTabSelection(index));
		for (int i = 0; i < tabs.length(); ++i) {
			TabBar.Tab tab = new TabBar.Tab(this);
			tab.setText(tabs.optString(i));
			tabBar.addTab(tab);
		}
		// The tab bar is made at least as tall as the action bar's current height.
		int toolbarHeight = actionBar.getHeight();
		tabBar.setMinimumHeight(toolbarHeight);
		actionBar.setCustomView(tabBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		tabBar.setSelectedIndex(activeIndex);
	}

	@Override
	public void onTopBarShow(boolean animated) {
		// Mirror of onTopBarHide: it acts only outside full screen and when the top bar is
		// currently hidden, and then marks it visible.
		if (fullScreen) return;
		if ("hidden".equalsIgnoreCase(topBarVisibility)) {
			topBarVisibility = "visible";
			applySystemBars();
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.show();
			}
			scheduleNavHideFlagClear();
		}
	}
}
