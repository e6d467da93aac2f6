/*
 * Holds the string resource id of the permission rationale text.
 */
package org.syvarel.hybridx;

import com.talsaza.femas.common.R;

public final class HybridStrings {
	public static final int permissionRationale = R.string.hybridx_permission_rationale;

	private HybridStrings() {
	}
}
