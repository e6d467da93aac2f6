/*
 * Maps a result code to a permission list and keeps, under the same code, a must-have flag, a tip
 * string and an optional listener in parallel sparse arrays. put fills them, and checkDone
 * notifies the listener and then clears that code from all four through the overridden remove.
 */
package com.talsaza.femas.common.bean;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

/**
 * description 权限数组
 */

public class PermissionArray extends SparseArray<String[]> {

    public interface OnPermissionListener {
        void onCheckDone(int resultCode);
    }

    final private SparseBooleanArray mustFlags = new SparseBooleanArray();
    final private SparseArray<String> tips = new SparseArray<>();
    final private SparseArray<OnPermissionListener> listeners = new SparseArray<>();

    public final void checkDone(int resultCode) {
        OnPermissionListener listener = listeners.get(resultCode);
        if (listener != null)
            listener.onCheckDone(resultCode);
        remove(resultCode);
    }

    public final String getTip(int resultCode) {
        return tips.get(resultCode);
    }

    /**
     * Codes never put, or already removed, count as required because the lookup defaults to true.
     */
    public final boolean isMust(int resultCode) {
        return mustFlags.get(resultCode, true);
    }

    /**
     * <p>
     *
     * @param resultCode 权限检查结果
     * @param perms      权限列表
     * @param isMust     是否必须
     * @param tip        无权限提示（个性化）
     */
    public final void put(int resultCode, String[] perms, boolean isMust, String tip) {
        // Leaves any listener already registered for this code in place; only the five-argument
        // overload sets one.
        super.put(resultCode, perms);
        mustFlags.put(resultCode, isMust);
        tips.put(resultCode, tip);
    }

    public final void put(int resultCode, String[] perms, boolean isMust, String tip, OnPermissionListener listener) {
        super.put(resultCode, perms);
        mustFlags.put(resultCode, isMust);
        tips.put(resultCode, tip);
        listeners.put(resultCode, listener);
    }

    @Override
    public final void remove(int key) {
        super.remove(key);
        mustFlags.delete(key);
        tips.remove(key);
        listeners.remove(key);
    }
}
