/*
 * Exposes the policy header and content string ids under short names; the holder cannot be
 * instantiated.
 */
package com.talsaza.femas.res;

import com.talsaza.femas.common.R;

/** String resources used by the common views. */
public final class Strings {
    public static final int policyHeader = R.string.fm_policy_header;
    public static final int policyContent = R.string.fm_policy_content;

    private Strings() {
    }
}
