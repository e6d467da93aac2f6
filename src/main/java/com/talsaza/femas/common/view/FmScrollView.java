/*
 * ScrollView whose height is capped by a maxHeight style attribute. Without a positive cap it
 * measures like a plain ScrollView.
 */
package com.talsaza.femas.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.talsaza.femas.res.Styleables;

/**
 * <pre>
 *     desc   : 滚动视图
 * </pre>
 */
public class FmScrollView extends ScrollView {

    private int maxHeight;

    public FmScrollView(Context context) {
        super(context);
    }

    public FmScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readStyleAttributes(context, attrs);
    }

    public FmScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readStyleAttributes(context, attrs);
    }

    private void readStyleAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.fmScrollView);
        // getLayoutDimension yields pixels for a dimension and negative constants for match_parent
        // or wrap_content. Those negative values, like a missing attribute that keeps 0, disable
        // the cap.
        maxHeight = a.getLayoutDimension(Styleables.fmScrollViewMaxHeight, maxHeight);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With maxHeight at 300 px, content 500 px tall measures 300 and scrolls, while content
        // 200 px tall measures 200. The parent's own height spec is replaced, not combined with
        // the cap.
        int heightSpec = maxHeight > 0 ? View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST) : heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightSpec);
    }
}
