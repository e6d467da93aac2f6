/*
 * Answer channel for INativePlugin; unlike PluginCall, it offers no activity.
 */
package org.syvarel.hybridx.plugin;

/**
 * One call from a page to an INativePlugin; callback may be called from any thread, and more than once.
 */
public interface PluginContext {
	void callback(boolean success, String result);
}
