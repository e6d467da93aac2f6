/*
 * Gives a HybridPlugin the host activity, which is null before a host is set or after release, and
 * a way to answer the page.
 */
package org.syvarel.hybridx.plugin;

import android.app.Activity;

/**
 * One call from a page to a HybridPlugin; sendResult may be called from any thread, and more than once.
 */
public interface PluginCall {
	Activity getActivity();

	void sendResult(boolean success, String result);
}
