/*
 * WebView subclass that turns vertical over-scroll into at most one edge callback per touch
 * gesture. onTouchEvent re-arms a flag on each ACTION_DOWN, and onOverScrolled fires the listener
 * the first time the vertical scroll is clamped after that.
 */
package org.syvarel.hybridx.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The WebView of hybrid pages: JavaScript and DOM storage on, links stay inside, JS dialogs shown.
 * Reports an over-scroll past the top or bottom edge to its EdgeListener (page refresh / load more).
 */
public class HxWebView extends WebView {

	public interface EdgeListener {
		void onEdge(boolean top);
	}

	private EdgeListener edgeListener;
	private boolean edgeReported;

	@SuppressLint("SetJavaScriptEnabled")
	public HxWebView(Context context) {
		super(context);
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		setWebViewClient(new WebViewClient());
		setWebChromeClient(new WebChromeClient());
	}

	public void setEdgeListener(EdgeListener listener) {
		edgeListener = listener;
	}

	/** One edge report per touch gesture, however long the over-scroll lasts. */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a new gesture re-arms, so a long drag or fling that keeps clamping reports once.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) edgeReported = false;
		return super.onTouchEvent(event);
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		// Horizontal clamping is ignored; with no listener set, nothing is reported and the flag
		// stays armed.
		if (clampedY && !edgeReported && edgeListener != null) {
			edgeReported = true;
			// scrollY at zero or below counts as the top edge; any other clamped position counts
			// as the bottom.
			edgeListener.onEdge(scrollY <= 0);
		}
	}
}
