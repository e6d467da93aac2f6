/*
 * Wraps a row view and offers helpers that set an image or text on a child found by id. Each
 * helper does nothing when the id is missing or the child is another view type, so one holder
 * works with layouts that lack some children.
 */
package com.talsaza.femas.common.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * <pre>
 *     desc   : 基础的 ViewHolder
 * </pre>
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {
    protected final View mView;

    public BaseViewHolder(View itemView) {
        super(itemView);
        this.mView = itemView;
    }

    public View getView() {
        return mView;
    }

    public final void setImageResource(int viewId, int imageId) {
        View child = mView.findViewById(viewId);
        if (child instanceof ImageView) {
            ((ImageView) child).setImageResource(imageId);
        }
    }

    public final void setText(int viewId, CharSequence content) {
        View child = mView.findViewById(viewId);
        if (child instanceof TextView) {
            ((TextView) child).setText(content);
        }
    }
}
