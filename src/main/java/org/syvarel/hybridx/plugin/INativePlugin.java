/*
 * Second plugin contract; WebPage creates, calls and destroys this kind just as it does
 * HybridPlugin.
 */
package org.syvarel.hybridx.plugin;

/**
 * A native plugin a page calls by its class name, answering through a PluginContext.
 */
public interface INativePlugin {
	void execute(PluginContext context, String actionType, String data);

	void destroy();
}
