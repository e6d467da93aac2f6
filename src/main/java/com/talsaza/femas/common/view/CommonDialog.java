/*
 * Two-button message dialog built on Layouts.commonDialog. The constructors and text setters only
 * store strings; onCreate inflates the layout and initViews copies the strings into the views.
 * Setters therefore take effect only if they are called before the dialog is first created,
 * usually before show. A cancel tap tells the close listener false and then dismisses. A confirm
 * tap tells it true and leaves the dialog open, so closing after confirm is up to the listener.
 */
package com.talsaza.femas.common.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.talsaza.femas.res.Ids;
import com.talsaza.femas.res.Layouts;

/**
 * <pre>
 *     desc   : 通用对话框
 * </pre>
 */
public class CommonDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private String positiveButtonText;
    private String message;
    private String titleText;
    private String negativeButtonText;
    private TextView messageView;
    private TextView negativeButton;
    private TextView positiveButton;
    private TextView titleView;
    /**
     * Optional. When it is null, cancel still dismisses and confirm does nothing.
     */
    private OnCloseListener closeListener;


    /**
     * 构造方法
     *
     * @param context      上下文
     * @param themeResId   样式Id
     * @param message      提示
     * @param closeListener 关闭事件
     */
    public CommonDialog(Context context, int themeResId, String message, OnCloseListener closeListener) {
        super(context, themeResId);
        this.context = context;
        this.message = message;
        this.closeListener = closeListener;
    }

    /**
     * 构造方法
     *
     * @param context      上下文
     * @param themeResId   样式Id
     * @param message      提示
     */
    public CommonDialog(Context context, int themeResId, String message) {
        super(context, themeResId);
        this.context = context;
        this.message = message;
    }

    protected CommonDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
    }

    public CommonDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * 初始化界面控件
     */
    private void initViews() {
        messageView = findViewById(Ids.message);
        titleView = findViewById(Ids.title);
        positiveButton = findViewById(Ids.positiveButton);
        positiveButton.setOnClickListener(this);
        negativeButton = findViewById(Ids.negativeButton);
        negativeButton.setOnClickListener(this);
        // A null message, from the constructors that take none, shows as empty text.
        messageView.setText(message);

        // Empty or null texts keep whatever the layout defines for that view.
        if(!TextUtils.isEmpty(positiveButtonText)){
            positiveButton.setText(positiveButtonText);
        }

        if(!TextUtils.isEmpty(negativeButtonText)){
            negativeButton.setText(negativeButtonText);
        }

        if(!TextUtils.isEmpty(titleText)){
            titleView.setText(titleText);
        }
    }

    /**
     * 设置取消按钮的显示内容
     */
    public CommonDialog setNegativeButton(String text) {
        this.negativeButtonText = text;
        return this;
    }

    /**
     * 设置确认按钮的显示内容
     */
    public CommonDialog setPositiveButton(String text) {
        this.positiveButtonText = text;
        return this;
    }

    /**
     * Overloads Dialog.setTitle with a String parameter, so String arguments land here. The text
     * goes into the layout's title view, not the window title, and only if it is set before
     * onCreate.
     */
    public CommonDialog setTitle(String title) {
        this.titleText = title;
        return this;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == Ids.negativeButton) {
            if (closeListener != null) {
                closeListener.onClick(this, false);
            }
            this.dismiss();

        } else if (id == Ids.positiveButton) {
            if (closeListener != null) {
                closeListener.onClick(this, true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.commonDialog);
        // Outside touches are ignored, but the back key can still cancel the dialog, and a
        // back-key cancel reaches neither branch of onClick.
        setCanceledOnTouchOutside(false);
        initViews();

    }

    public interface OnCloseListener {
        /**
         * 关闭事件回调
         * @param dialog 当前弹窗
         * @param confirm 是否是点击的确定按钮
         */
        void onClick(Dialog dialog, boolean confirm);
    }
}
