/*
 * Turns a page description into window appearance for this activity and its subclasses. onCreate
 * reads the "uri" and "options" intent extras (options is a JSON object). It then fills any value
 * still unset from application meta-data (the main page URI) and activity meta-data (bar style and
 * colours, full screen, scroll bars). Last, it applies the theme, status and navigation bar
 * colours, orientation, full-screen mode and system bar flags, in that order. The protected fields
 * hold the merged options, and the protected helpers let subclasses reapply bar styling later. A
 * stopped flag is set in onStop and onSaveInstanceState and cleared on create, start and resume;
 * while it is set, back presses and key presses do nothing.
 */
package org.syvarel.hybridx;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.util.ColorParser;

@SuppressLint("SourceLockedOrientationActivity")
public class BaseActivity extends AppCompatActivity {

	private boolean stopped = false;

	// page options
	protected String pageUri = null;
	protected String pageOptions = null;
	protected String title = null;
	protected String subTitle = null;
	protected String topBarVisibility = null;
	protected String topBarForegroundStyle = null;
	/**
	 * Colour fields use 0 as "not set": the activity meta-data fallback in onCreate fills only
	 * zero values, so an option colour that parses to 0 cannot be told apart from an absent one.
	 */
	protected int topBarBackgroundColor = 0;
	protected int naviBarBackgroundColor = 0;
	/**
	 * 1 is portrait, 2 is landscape with immersive full screen and 3 is unspecified; any other
	 * value, including the default 0, leaves the requested orientation alone.
	 */
	protected int orientations = 0;
	/**
	 * True when the intent carries neither "uri" nor "options", or when options set isMainPage;
	 * here it is only logged on destroy.
	 */
	protected boolean mainPage = false;
	protected boolean fullScreen = false;
	protected int pageBackgroundColor = 0;
	protected boolean pageRefreshEnabled = false;
	protected boolean pageLoadMoreEnabled = false;
	protected boolean pageZoomDisabled = false;
	protected String pageScrollBarVisibility = null;

	/**
	 * Scales each RGB channel to 80% with integer arithmetic and forces full opacity, e.g. 200
	 * becomes 200 - 400/10 = 160 and 255 becomes 255 - 51 = 204; the input alpha is dropped.
	 */
	protected int darken(int color) {
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		r = r - r * 2 / 10;
		g = g - g * 2 / 10;
		b = b - b * 2 / 10;
		if (r < 0) r = 0;
		if (g < 0) g = 0;
		if (b < 0) b = 0;
		return Color.argb(255, r, g, b);
	}

	/**
	 * Rebuilds the system UI visibility flags starting from zero, so flags set by setFullScreen or
	 * applyOrientation are replaced. It does nothing while fullScreen is true, so callers must
	 * clear fullScreen first to leave immersive mode.
	 */
	protected void applySystemBars() {
		if (fullScreen) {
			return;
		}
		Window window = getWindow();
		int flags = 0;
		// A hidden top bar makes the status bar transparent and lets content lay out beneath it.
		if ("hidden".equalsIgnoreCase(topBarVisibility)) {
			window.setStatusBarColor(Color.TRANSPARENT);
			flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		} else {
			window.setStatusBarColor(darken(topBarBackgroundColor));
		}
		// The dark foreground style requests dark status bar icons on API 23+, and dark navigation
		// icons on API 26+ only when no navigation bar colour is set.
		if ("dark".equalsIgnoreCase(topBarForegroundStyle)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			if (naviBarBackgroundColor == 0) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
			}
		} else {
			flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			if (naviBarBackgroundColor == 0) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
			}
		}
		window.getDecorView().setSystemUiVisibility(flags);
	}

	protected void showToast(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	protected void setFullScreen(boolean value) {
		// Stored before applySystemBars runs, because that method returns early while fullScreen
		// is true.
		fullScreen = value;
		if (value) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
							View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		} else {
			applySystemBars();
		}
	}

	protected void applyOrientation(int orientations) {
		if (orientations == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (orientations == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			// Unless fullScreen is set, these immersive flags are replaced later in onCreate by
			// applySystemBars, whereas the window FLAG_FULLSCREEN set next persists.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
					View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else if (orientations == 3) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored from onStop or onSaveInstanceState until the next onStart or onResume.
		if (stopped) return;
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("BaseActivity", "onCreate()");
		stopped = false;

		// get page options
		Intent intent = getIntent();
		pageUri = intent.getStringExtra("uri");
		pageOptions = intent.getStringExtra("options");
		// Without both extras this is the entry page; an options object may override that below
		// via isMainPage.
		if (pageUri == null && pageOptions == null) {
			mainPage = true;
		}
		if (pageOptions != null && !pageOptions.isEmpty()) {
			try {
				// A malformed options string throws in this constructor, which leaves every option
				// at its default; optString returns an empty string for missing keys, so option
				// strings are empty rather than null.
				JSONObject options = new JSONObject(pageOptions);
				title = options.optString("title");
				subTitle = options.optString("subTitle");
				topBarVisibility = options.optString("topBarVisibility");
				topBarForegroundStyle = options.optString("topBarForegroundStyle");
				topBarBackgroundColor = ColorParser.parse(options.optString("topBarBackgroundColor"));
				naviBarBackgroundColor = ColorParser.parse(options.optString("naviBarBackgroundColor"));
				orientations = options.optInt("orientations", 0);
				mainPage = options.optBoolean("isMainPage", false);
				fullScreen = options.optBoolean("isFullscreen", false);
				pageBackgroundColor = ColorParser.parse(options.optString("pageBackgroundColor"));
				pageRefreshEnabled = options.optBoolean("pageRefreshEnabled", false);
				pageLoadMoreEnabled = options.optBoolean("pageLoadMoreEnabled", false);
				pageZoomDisabled = options.optBoolean("pageZoomDisabled", false);
				pageScrollBarVisibility = options.optString("pageScrollBarVisibility");
			} catch (JSONException e) {
				Log.e("BaseActivity", Log.getStackTraceString(e));
			}
		}

		// get meta-data :: application level
		ApplicationInfo appInfo = null;
		try {
			appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (appInfo != null) {
			if (appInfo.metaData != null) {
				// The application-wide main-page URI is used only when the intent gave no "uri"
				// extra.
				if (pageUri == null) {
					pageUri = appInfo.metaData.getString("main-page", null);
				}
			}
		}

		//	get meta-data :: activity level
		ActivityInfo activityInfo = null;
		try {
			activityInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (activityInfo != null) {
			if (activityInfo.metaData != null) {
				// Activity meta-data fills only the values the options left null, empty, zero or
				// false, so intent options always win.
				if (topBarVisibility == null || topBarVisibility.isEmpty()) {
					topBarVisibility = activityInfo.metaData.getString("topbar-visibility", null);
				}
				if (topBarForegroundStyle == null || topBarForegroundStyle.isEmpty()) {
					topBarForegroundStyle = activityInfo.metaData.getString("topbar-foreground-style", null);
				}
				if (topBarBackgroundColor == 0) {
					topBarBackgroundColor = ColorParser.parse(activityInfo.metaData.getString("topbar-background-color", null));
				}
				if (naviBarBackgroundColor == 0) {
					naviBarBackgroundColor = ColorParser.parse(activityInfo.metaData.getString("navibar-background-color", null));
				}
				if (pageBackgroundColor == 0) {
					pageBackgroundColor = ColorParser.parse(activityInfo.metaData.getString("page-background-color", null));
				}
				if (!fullScreen) {
					fullScreen = activityInfo.metaData.getBoolean("fullscreen", false);
				}
				if (pageScrollBarVisibility == null || pageScrollBarVisibility.isEmpty()) {
					pageScrollBarVisibility = activityInfo.metaData.getString("page-scrollbar-visibility", null);
				}
			}
		}

		// apply theme colors
		int theme = AppThemes.light;
		if ("dark".equalsIgnoreCase(topBarForegroundStyle)) {
			theme = AppThemes.dark;
		}
		setTheme(theme);
		// With a top bar colour, the status bar gets its darkened shade and the recents entry uses
		// the title and that colour. The navigation bar falls back from its own colour to the top
		// bar colour, then to black.
		if (topBarBackgroundColor != 0) {
			getWindow().setStatusBarColor(darken(topBarBackgroundColor));
			setTaskDescription(new ActivityManager.TaskDescription((title == null) ? "" : title, null, topBarBackgroundColor));
		} else {
			getWindow().setStatusBarColor(Color.BLACK);
		}
		if (naviBarBackgroundColor != 0) {
			getWindow().setNavigationBarColor(naviBarBackgroundColor);
		} else if (topBarBackgroundColor != 0) {
			getWindow().setNavigationBarColor(topBarBackgroundColor);
		} else {
			getWindow().setNavigationBarColor(Color.BLACK);
		}

		// apply orientations and full-screen settings
		applyOrientation(orientations);
		setFullScreen(fullScreen);

		// apply top-bar visibility and contents-style
		applySystemBars();

		Log.d("BaseActivity", "BaseActivity.onCreate() isMainPage=" + mainPage);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("BaseActivity", "onDestroy() isMainPage=" + mainPage);
		if (mainPage) {
			Log.d("BaseActivity", "MainPage Destroyed, App Exit...");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes every key while stopped, so no default handling runs.
		if (stopped) return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		stopped = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		stopped = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		stopped = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopped = true;
	}
}
