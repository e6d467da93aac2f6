/*
 * Horizontal row of Tab text views, each bound to the index it had when added. Selection shows
 * through the view's selected state and its alpha, which is full for the chosen tab and 0.6 for
 * the others.
 */
package org.syvarel.hybridx.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The top bar's row of title tabs. A tap selects the tab and reports its index; setSelectedIndex
 * only marks it.
 */
public class TabBar extends LinearLayout {

	public interface Listener {
		void onSelected(int index);
	}

	public static class Tab extends TextView {
		public Tab(Context context) {
			super(context);
			// 12 dp of side padding converted to pixels, e.g. 24 px at density 2.0; the int cast
			// truncates.
			int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
			setPadding(pad, 0, pad, 0);
			setGravity(Gravity.CENTER);
			setTextSize(16);
		}
	}

	private Listener listener;

	public TabBar(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void addTab(Tab tab) {
		// The index is fixed when the tab is added, so tabs are only ever appended; removing or
		// reordering children leaves clicks reporting their original positions.
		final int index = getChildCount();
		tab.setOnClickListener(v -> {
			setSelectedIndex(index);
			if (listener != null) listener.onSelected(index);
		});
		addView(tab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		// New tabs start unselected until setSelectedIndex or a tap marks one.
		mark(tab, false);
	}

	public void setSelectedIndex(int index) {
		for (int i = 0; i < getChildCount(); ++i) {
			// An index outside the range leaves every tab unselected.
			mark(getChildAt(i), i == index);
		}
	}

	private static void mark(View tab, boolean selected) {
		tab.setSelected(selected);
		tab.setAlpha(selected ? 1f : 0.6f);
	}
}
