/*
 * Activity whose whole content is one HxWebView loading the URL from its intent. Back first moves
 * through the web history, and the view is destroyed together with the activity.
 */
package org.syvarel.hybridx;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.syvarel.hybridx.views.HxWebView;

/**
 * Shows the remote page of the intent's "uri" extra. Back steps through
 * the page's history before closing.
 */
public class RemoteActivity extends AppCompatActivity {

	private HxWebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new HxWebView(this);
		setContentView(webView);
		String uri = getIntent().getStringExtra("uri");
		// Without a uri extra the view stays blank.
		if (uri != null) webView.loadUrl(uri);
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}
}
