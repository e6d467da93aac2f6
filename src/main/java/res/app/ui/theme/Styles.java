package res.app.ui.theme;

import com.talsaza.femas.common.R;

/** App-level dialog theme (the update notice of FmKeepAliveSocket). */
public final class Styles {
    public static final int dialog = R.style.fm_dialog;

    private Styles() {
    }
}
