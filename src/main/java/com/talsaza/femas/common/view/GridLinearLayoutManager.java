/*
 * LinearLayoutManager that gives each child an equal share of the RecyclerView's length along the
 * scroll axis, so spanCount items fill the visible length. The share is written into layout params
 * as RecyclerView creates them. checkLayoutParams rejects params of any other size, so
 * RecyclerView regenerates them through generateLayoutParams. A spanCount of zero or less, the
 * default, leaves ordinary linear layout.
 */
package com.talsaza.femas.common.view;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * <pre>
 *     desc   : 网格布局管理器
 * </pre>
 */
public class GridLinearLayoutManager extends LinearLayoutManager {

    private final int spanCount;

    public GridLinearLayoutManager(Context context) {
        this(context, 0);
    }

    public GridLinearLayoutManager(Context context, int spanCount) {
        super(context);
        this.spanCount = spanCount;
    }

    public GridLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        this(context, orientation, reverseLayout, 0);
    }

    public GridLinearLayoutManager(Context context, int orientation, boolean reverseLayout, int spanCount) {
        super(context, orientation, reverseLayout);
        this.spanCount = spanCount;
    }

    /**
     * 获取跨度大小
     *
     * @return 跨度大小
     */
    private int getSpanSize() {
        // Uses the current width or height, which is 0 before the RecyclerView has been laid out.
        // Dividing as floats before rounding means a height of 1000 with spanCount 3 gives
        // round(333.33) = 333.
        float screenSize = getOrientation() == LinearLayoutManager.HORIZONTAL ? getWidth() : getHeight();
        return Math.round(screenSize / spanCount);
    }

    /**
     * 应用跨度
     *
     * @param params 布局参数
     * @return 布局参数
     */
    private RecyclerView.LayoutParams applySpanSize(RecyclerView.LayoutParams params) {
        if (spanCount <= 0) {
            return params;
        }
        int viewSize = getSpanSize();
        if (getOrientation() == LinearLayoutManager.HORIZONTAL) {
            params.width = viewSize;
        } else {
            params.height = viewSize;
        }
        return params;
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        int size = getOrientation() == LinearLayoutManager.HORIZONTAL ? lp.width : lp.height;
        // Also returns false after a resize changes the share, so existing children get their
        // params regenerated at the new size.
        return super.checkLayoutParams(lp) && (spanCount <= 0 || size == getSpanSize());
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return applySpanSize(super.generateDefaultLayoutParams());
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return applySpanSize(super.generateLayoutParams(lp));
    }
}
