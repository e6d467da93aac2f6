/*
 * Maps the common module's three dialog layout resources to short static names; the holder itself
 * cannot be instantiated.
 */
package com.talsaza.femas.res;

import com.talsaza.femas.common.R;

/** Layouts of the common dialogs. */
public final class Layouts {
    public static final int confirmDialog = R.layout.fm_confirm_dialog;
    public static final int tipDialog = R.layout.fm_tip_dialog;
    public static final int commonDialog = R.layout.fm_common_dialog;

    private Layouts() {
    }
}
