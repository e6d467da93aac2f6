/*
 * Base RecyclerView adapter that inflates one layout for every row and builds the row holder by
 * reflection from the subclass's second type argument. Binding fetches the item at the position
 * and passes it, with the typed holder, to the subclass hook. It also wires a click on the row
 * view to the optional listener. The list is kept by reference, so the item count and the bound
 * items follow whatever the list holds when RecyclerView asks.
 */
package com.talsaza.femas.common.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

/**
 * <pre>
 *     desc   : 基础的 Adapter
 * </pre>
 */
public abstract class BaseQuickAdapter<D,V extends BaseViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int layoutId;
    private OnClickListener<D> clickListener;
    private final List<D> data;

    /**
     * 创建一个 BaseAdapter
     */
    public BaseQuickAdapter(List<D> data,int layoutId) {
        this.data = data;
        this.layoutId = layoutId;
    }

    @Override
    public final int getItemCount() {
        // A null list counts as empty.
        return data != null ? data.size() : 0;
    }

    protected abstract void onBindViewHolder(V holder, D data);

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Out-of-range positions and a null list are ignored instead of throwing.
        if (viewHolder == null || data == null || data.size() <= position) {
            return;
        }
        BaseViewHolder holder = (BaseViewHolder) viewHolder;
        final D item = data.get(position);
        onBindViewHolder((V) holder, item);
        // The listener is reset on every bind, so the reported position and item are those
        // captured when this row was last bound.
        holder.getView().setOnClickListener(view -> onItemClick(view, position, item));
    }

    private void onItemClick(View view, int position, D item) {
        if (clickListener != null) {
            clickListener.onClick(view, position, item);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    protected V onCreateViewHolder(View view) {
        // Resolves the holder class from the direct superclass's type arguments. For class A
        // extends BaseQuickAdapter<Item, ItemHolder>, types[1] is ItemHolder. If that argument is
        // not a concrete class, as with an intermediate generic subclass, vhClass stays null.
        Class<?> vhClass = null;
        Type type = getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) type;
            Type[] types = pt.getActualTypeArguments();
            if (types.length > 1) {
                if (types[1] instanceof Class) {
                    vhClass = (Class<?>) types[1];
                }
            }
        }
        if (vhClass != null) {
            try {
                // The holder class needs a constructor taking a single View; setAccessible lets
                // that constructor be non-public. Any reflection failure is printed and null is
                // returned.
                Constructor constructor = vhClass.getDeclaredConstructor(View.class);
                constructor.setAccessible(true);
                return (V) constructor.newInstance(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void setClickListener(OnClickListener<D> clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Describe the interface that listen to the click event of the Item in the list
     */
    public interface OnClickListener<T> {

        /**
         * Item 被点击的回调
         *
         * @param view      被点击的 itemView
         * @param position  item 的角标
         * @param data      当前角标的数据对象
         */
        void onClick(View view, int position, T data);
    }
}
