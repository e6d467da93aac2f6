/*
 * Holds the view ids of the hybrid screen's page container and toolbar.
 */
package org.syvarel.hybridx;

import com.talsaza.femas.common.R;

public final class IdRes {
	public static final int pageContainer = R.id.hybridx_page_container;
	public static final int toolbar = R.id.hybridx_toolbar;

	private IdRes() {
	}
}
