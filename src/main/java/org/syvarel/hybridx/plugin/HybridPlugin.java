/*
 * Contract for a page's plugin: execute handles one named call and answers through the given
 * PluginCall.
 */
package org.syvarel.hybridx.plugin;

/**
 * A native plugin a page calls by its class name. Made once per page, destroyed with it.
 */
public interface HybridPlugin {
	void execute(PluginCall cb, String name, String param);

	void destroy();
}
