/*
 * Holds the layout resource ids of the hybrid main screen and of its spinner rows.
 */
package org.syvarel.hybridx;

import com.talsaza.femas.common.R;

public final class LayoutRes {
	public static final int mainLayout = R.layout.hybridx_main;
	public static final int spinnerItem = R.layout.hybridx_spinner_item;

	private LayoutRes() {
	}
}
