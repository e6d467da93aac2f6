/*
 * Gathers the card camera screen's view resource ids, so the activity and its tests find the same
 * views through one class.
 */
package lib.picture.core;

import com.talsaza.femas.common.R;

/** View ids of the card camera screen (children of its RelativeLayout). */
public final class ViewIds {
    public static final int hintText = R.id.fm_hint_text;
    public static final int previewSurface = R.id.fm_preview_surface;
    public static final int captureButton = R.id.fm_capture_button;
    public static final int divider = R.id.fm_camera_divider;
    public static final int cancelButton = R.id.fm_cancel_button;

    private ViewIds() {
    }
}
