/*
 * Gives the picture code the card camera screen's layout resource id.
 */
package lib.picture.core;

import com.talsaza.femas.common.R;

/** Layouts of the picture screens. */
public final class Layouts {
    public static final int cardCamera = R.layout.fm_card_camera;

    private Layouts() {
    }
}
