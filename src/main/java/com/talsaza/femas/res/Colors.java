/*
 * Re-exports the common module's colour resource id under a short name.
 */
package com.talsaza.femas.res;

import com.talsaza.femas.common.R;

/** Colour resources used by the common views. */
public final class Colors {
    public static final int link = R.color.fm_link;

    private Colors() {
    }
}
