/*
 * Exercises BaseQuickAdapter, BaseViewHolder, GridLinearLayoutManager and FmScrollView by laying
 * views out at fixed pixel sizes and reading back child counts, sizes and texts. The adapters
 * reuse the tip dialog layout, so each item has a message TextView to bind into. The list helper
 * sets the manager, then the adapter, then measures and lays out exactly, because children exist
 * only after layout.
 */
package com.talsaza.femas.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsaza.femas.res.Ids;
import com.talsaza.femas.res.Layouts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListViewsTest {

    /**
     * Has only a private single-View constructor, yet the adapter still builds this type from its
     * generic parameter, as the instanceof check shows.
     */
    static class Holder extends BaseViewHolder {
        private Holder(View view) {
            super(view);
        }
    }

    static class TextAdapter extends BaseQuickAdapter<String, Holder> {
        /**
         * Records every item that reaches onBindViewHolder, so a skipped bind shows up as nothing
         * added.
         */
        final List<String> bound = new ArrayList<>();

        TextAdapter(List<String> data) {
            super(data, Layouts.tipDialog);
        }

        @Override
        protected void onBindViewHolder(Holder holder, String item) {
            bound.add(item);
            holder.setText(Ids.message, item);
        }
    }

    /**
     * Has no single-View constructor, so the adapter cannot create it and onCreateViewHolder
     * returns null.
     */
    static class NoViewHolder extends BaseViewHolder {
        NoViewHolder(View view, int unused) {
            super(view);
        }
    }

    static class BadAdapter extends BaseQuickAdapter<String, NoViewHolder> {
        BadAdapter() {
            super(Arrays.asList("a"), Layouts.tipDialog);
        }

        @Override
        protected void onBindViewHolder(NoViewHolder holder, String item) {
        }
    }

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Exact measure specs fix the list at w by h pixels; the layout call then creates and places
     * as many children as fit.
     */
    private RecyclerView list(RecyclerView.Adapter<?> adapter, RecyclerView.LayoutManager manager, int w, int h) {
        RecyclerView rv = new RecyclerView(activity);
        rv.setLayoutManager(manager);
        rv.setAdapter(adapter);
        rv.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, w, h);
        return rv;
    }

    @Test
    public void adapterBindsItemsAndReportsClicks() {
        TextAdapter adapter = new TextAdapter(Arrays.asList("a", "b", "c"));
        List<String> clicks = new ArrayList<>();
        // The listener gets the clicked position and item, so clicking the third child records
        // "2:c".
        adapter.setClickListener((view, position, item) -> clicks.add(position + ":" + item));
        RecyclerView rv = list(adapter, new LinearLayoutManager(activity), 300, 600);

        // All three items fit in 600 px, so three children exist.
        assertEquals(3, rv.getChildCount());
        assertTrue(rv.getChildViewHolder(rv.getChildAt(0)) instanceof Holder);
        assertEquals("b", ((TextView) rv.getChildAt(1).findViewById(Ids.message)).getText().toString());
        rv.getChildAt(2).performClick();
        assertEquals(Arrays.asList("2:c"), clicks);
    }

    @Test
    public void adapterSkipsPositionsPastTheEndAndNeedsAViewConstructor() {
        List<String> data = new ArrayList<>(Arrays.asList("a", "b"));
        TextAdapter adapter = new TextAdapter(data);
        FrameLayout parent = new FrameLayout(activity);
        // The holder is made while position 1 still exists; the list then shrinks to one item, and
        // binding position 1 is skipped without an exception.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        data.remove(1);
        adapter.onBindViewHolder(holder, 1);
        assertTrue(adapter.bound.isEmpty());

        assertNull(new BadAdapter().onCreateViewHolder(parent, 0));
    }

    @Test
    public void viewHolderSetsTextAndImagesOnlyOnMatchingViews() {
        FrameLayout root = new FrameLayout(activity);
        ImageView image = new ImageView(activity);
        image.setId(1);
        TextView text = new TextView(activity);
        text.setId(2);
        root.addView(image);
        root.addView(text);
        // Ids 1 and 2 name an ImageView and a TextView; a setter aimed at the wrong view type or
        // at an unknown id changes nothing and does not throw.
        BaseViewHolder holder = new BaseViewHolder(root);

        holder.setImageResource(1, android.R.drawable.ic_delete);
        holder.setText(2, "hello");
        holder.setText(1, "ignored");
        holder.setImageResource(2, android.R.drawable.ic_delete);
        holder.setText(99, "missing");

        assertEquals(android.R.drawable.ic_delete, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals("hello", text.getText().toString());
    }

    @Test
    public void gridManagerSizesItemsAlongItsOrientation() {
        List<String> items = Arrays.asList("a", "b", "c", "d", "e");
        // Span count 3 in a list 300 px tall makes each item 300 / 3 = 100 px, so only three of
        // the five items are laid out.
        RecyclerView vertical = list(new TextAdapter(items), new GridLinearLayoutManager(activity, 3), 200, 300);
        assertEquals(100, vertical.getChildAt(0).getHeight());
        assertEquals(3, vertical.getChildCount());
        // After a resize the old params fail checkLayoutParams and are sized again.
        vertical.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        vertical.layout(0, 0, 200, 600);
        // At 600 px the same span makes each item 600 / 3 = 200 px.
        assertEquals(200, vertical.getChildAt(0).getHeight());

        // Horizontal with span 4 across 1000 px makes each item 1000 / 4 = 250 px wide, while the
        // cross-axis height stays WRAP_CONTENT.
        RecyclerView horizontal = list(new TextAdapter(items),
                new GridLinearLayoutManager(activity, RecyclerView.HORIZONTAL, false, 4), 1000, 100);
        assertEquals(250, horizontal.getChildAt(0).getWidth());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, horizontal.getChildAt(0).getLayoutParams().height);
    }

    @Test
    public void gridManagerLeavesItemsAloneWithoutSpanCount() {
        // The single-argument constructor sets no span count, so children keep WRAP_CONTENT and
        // their measured height, which is below the 300 px list.
        RecyclerView rv = list(new TextAdapter(Arrays.asList("a", "b")), new GridLinearLayoutManager(activity), 200, 300);
        View child = rv.getChildAt(0);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, child.getLayoutParams().height);
        assertEquals(child.getMeasuredHeight(), child.getHeight());
        assertTrue(child.getHeight() < 300);
    }

    @Test
    public void scrollViewLimitsHeightToMaxHeightFromXml() {
        View dialog = LayoutInflater.from(activity).inflate(Layouts.confirmDialog, null);
        TextView content = dialog.findViewById(Ids.confirmContent);
        FmScrollView scroll = (FmScrollView) content.getParent();
        // The confirm layout's FmScrollView is the parent of the content text; the expected cap is
        // 300 dp converted to pixels with the display density.
        int max = Math.round(300 * activity.getResources().getDisplayMetrics().density);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int width = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);

        // Top padding of three times the cap makes the content far taller than allowed, so an
        // unspecified height is clamped to exactly the cap; with 10 px of padding the content
        // measures below it.
        content.setPadding(0, max * 3, 0, 0);
        scroll.measure(width, unspecified);
        assertEquals(max, scroll.getMeasuredHeight());

        content.setPadding(0, 10, 0, 0);
        scroll.measure(width, unspecified);
        assertTrue(scroll.getMeasuredHeight() < max);
    }
}
