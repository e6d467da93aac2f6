/*
 * Holds the colour resource ids for the top bar's title and subtitle, with one pair for the light
 * foreground style and one for the dark.
 */
package org.syvarel.hybridx;

import com.talsaza.femas.common.R;

/** Top-bar title colours for the light and dark foreground styles. */
public final class ColorRes {
	public static final int lightTitle = R.color.hybridx_light_title;
	public static final int lightSubtitle = R.color.hybridx_light_subtitle;
	public static final int darkTitle = R.color.hybridx_dark_title;
	public static final int darkSubtitle = R.color.hybridx_dark_subtitle;

	private ColorRes() {
	}
}
