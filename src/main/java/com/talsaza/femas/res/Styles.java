/*
 * Names the common module's plain and policy dialog themes; the holder cannot be instantiated.
 */
package com.talsaza.femas.res;

import com.talsaza.femas.common.R;

/** Dialog themes of the common views. */
public final class Styles {
    public static final int dialog = R.style.fm_dialog;
    public static final int policyDialog = R.style.fm_policy_dialog;

    private Styles() {
    }
}
