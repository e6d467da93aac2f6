/*
 * Maps the two top-bar foreground styles to the style resources an activity applies as its theme.
 */
package org.syvarel.hybridx;

import com.talsaza.femas.common.R;

/** Activity themes, named by the top bar's foreground (text and icon) style. */
public final class AppThemes {
	public static final int light = R.style.HybridX_Light;
	public static final int dark = R.style.HybridX_Dark;

	private AppThemes() {
	}
}
