/*
 * Exposes the scroll view's attribute array and the index of its maxHeight attribute within that
 * array.
 */
package com.talsaza.femas.res;

import com.talsaza.femas.common.R;

/** Declare-styleables of the common views. */
public final class Styleables {
    public static final int[] fmScrollView = R.styleable.FmScrollView;
    public static final int fmScrollViewMaxHeight = R.styleable.FmScrollView_maxHeight;

    private Styleables() {
    }
}
