/*
 * Shows FmConfirmDialog, FmTipDialog and CommonDialog in a Robolectric activity and reads back the
 * texts each one puts into its layout views by id. It also checks visibility set through the
 * builder and which buttons close the dialog. The rules under test: a positive listener replaces
 * the default dismiss, and back presses and outside touches leave a confirm dialog open. Without a
 * listener, the negative button dismisses and CommonDialog's positive button does not.
 */
package com.talsaza.femas.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.talsaza.femas.res.Ids;
import com.talsaza.femas.res.Styles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Reads a TextView's text by id; this throws if the view is missing or is not a TextView, so
     * every id checked with it must be a TextView in the shown dialog.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void confirmDialogShowsBuilderValuesAndListenerReplacesDismiss() {
        List<Integer> clicks = new ArrayList<>();
        FmConfirmDialog dialog = new FmConfirmDialog.Builder<>(activity)
                .setTitle("Title").setHeader("Header").setContent("Content")
                .setPositiveButton("Yes", (d, which) -> clicks.add(which))
                .setNegativeButton("No")
                .setNegativeButtonVisibility(View.GONE)
                .build();
        dialog.show();

        assertEquals("Title", text(dialog, Ids.confirmTitle));
        assertEquals("Header", text(dialog, Ids.confirmHeader));
        assertEquals("Content", text(dialog, Ids.confirmContent));
        assertEquals("Yes", text(dialog, Ids.confirmPositiveButton));
        // The negative button still gets its text even though the builder made it GONE.
        assertEquals("No", text(dialog, Ids.confirmNegativeButton));
        assertEquals(View.GONE, dialog.findViewById(Ids.confirmNegativeButton).getVisibility());

        // The listener receives BUTTON_POSITIVE as which, and because it does not dismiss, the
        // dialog stays open.
        dialog.findViewById(Ids.confirmPositiveButton).performClick();
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(0));
        assertTrue("the listener must dismiss itself", dialog.isShowing());

        // A back press does not cancel the dialog, and touching outside it is turned off.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
    }

    @Test
    public void confirmDialogWithoutHeaderOrListenersUsesDefaults() {
        FmConfirmDialog dialog = new FmConfirmDialog.Builder<>(activity).setContent("Body").build();
        dialog.show();

        // The empty header is taken out of the body; default texts come from the layout.
        assertNull(dialog.findViewById(Ids.confirmHeader));
        // These texts are the layout's own, kept because the builder set no title or button text.
        assertEquals("提示", text(dialog, Ids.confirmTitle));
        assertEquals("确定", text(dialog, Ids.confirmPositiveButton));
        assertEquals("取消", text(dialog, Ids.confirmNegativeButton));

        // With no negative listener, the negative button falls back to dismissing.
        dialog.findViewById(Ids.confirmNegativeButton).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tipDialogShowsContent() {
        FmTipDialog dialog = new FmTipDialog.Builder(activity).setContent("Saved").build();
        dialog.show();
        assertEquals("Saved", text(dialog, Ids.message));
    }

    @Test
    public void commonDialogNegativeDismissesAndPositiveIsLeftToListener() {
        List<Boolean> confirms = new ArrayList<>();
        // The listener gets true for positive and false for negative, and only negative dismisses,
        // so a positive handler must close the dialog itself if it should close.
        CommonDialog dialog = new CommonDialog(activity, Styles.dialog, "New version", (d, confirm) -> confirms.add(confirm))
                .setTitle("Update").setPositiveButton("Upgrade");
        dialog.show();

        assertEquals("New version", text(dialog, Ids.message));
        assertEquals("Update", text(dialog, Ids.title));
        assertEquals("Upgrade", text(dialog, Ids.positiveButton));
        assertEquals("取消", text(dialog, Ids.negativeButton));
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());

        dialog.findViewById(Ids.positiveButton).performClick();
        assertTrue(dialog.isShowing());
        dialog.findViewById(Ids.negativeButton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(List.of(true, false), confirms);
    }

    @Test
    public void commonDialogWithoutListenerStaysOpenOnPositive() {
        // Built with only a message, positive leaves the dialog open and negative still dismisses
        // it.
        CommonDialog dialog = new CommonDialog(activity, Styles.dialog, "Message");
        dialog.show();
        dialog.findViewById(Ids.positiveButton).performClick();
        assertTrue(dialog.isShowing());
        dialog.findViewById(Ids.negativeButton).performClick();
        assertFalse(dialog.isShowing());
    }
}
