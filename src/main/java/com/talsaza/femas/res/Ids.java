/*
 * Copies the common module's dialog view ids into static fields with short names, read once when
 * the class loads; the private constructor keeps the holder from being instantiated. The
 * confirm-prefixed ids are separate resources from the plain title, message and button ids.
 */
package com.talsaza.femas.res;

import com.talsaza.femas.common.R;

/** View ids of the common dialogs (R ids are not constants: no switch on them). */
public final class Ids {
    public static final int confirmTitle = R.id.fm_confirm_title;
    public static final int confirmBody = R.id.fm_confirm_body;
    public static final int confirmHeader = R.id.fm_confirm_header;
    public static final int confirmContent = R.id.fm_confirm_content;
    public static final int confirmPositiveButton = R.id.fm_confirm_positive_button;
    public static final int confirmNegativeButton = R.id.fm_confirm_negative_button;
    public static final int title = R.id.fm_title;
    public static final int message = R.id.fm_message;
    public static final int positiveButton = R.id.fm_positive_button;
    public static final int negativeButton = R.id.fm_negative_button;

    private Ids() {
    }
}
