/*
 * Confirmation dialog with a title, an optional header, content text and two buttons, configured
 * only through its Builder. build calls newDialog, which subclasses override to return their own
 * type, then copies every builder setting into that dialog's fields. onCreate later applies those
 * fields to the views from Layouts.confirmDialog. Each button tap goes to the listener given with
 * its text or, when none was given, to the overridable onPositiveClick/onNegativeClick hooks,
 * which dismiss by default. The views are protected so subclasses can work on them after
 * super.onCreate.
 */
package com.talsaza.femas.common.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talsaza.femas.res.Ids;
import com.talsaza.femas.res.Layouts;
import com.talsaza.femas.res.Styles;

/**
 * Describe: 通用的确认对话框
 */
public class FmConfirmDialog extends Dialog {


    protected TextView tvContent;
    protected TextView tvHeader;
    protected DialogInterface.OnClickListener negativeButtonListener;
    protected DialogInterface.OnClickListener positiveButtonListener;
    /**
     * Holds a View visibility constant that onCreate passes straight to setVisibility; it stays
     * VISIBLE unless the builder sets another value.
     */
    protected int positiveButtonVisibility = View.VISIBLE;
    protected int negativeButtonVisibility = View.VISIBLE;
    protected String content;
    protected String header;
    protected String title;
    protected String negativeButtonText;
    protected String positiveButtonText;

    /**
     * 构造方法
     */
    protected FmConfirmDialog(Context context) {
        super(context, Styles.dialog);
    }

    /**
     * 构造方法
     *
     * @param context    上下文
     * @param themeResId 样式
     */
    protected FmConfirmDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * A listener replaces the hook instead of running alongside it. With a listener set, the
     * dialog stays open unless the listener dismisses it, and a subclass's onPositiveClick is not
     * called.
     */
    private void handlePositiveClick(View view) {
        if (positiveButtonListener != null) {
            positiveButtonListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
        } else {
            onPositiveClick(view);
        }
    }

    /**
     * Makes the same choice as handlePositiveClick, for the cancel button.
     */
    private void handleNegativeClick(View view) {
        if (negativeButtonListener != null) {
            negativeButtonListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
        } else {
            onNegativeClick(view);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.confirmDialog);
        setCanceledOnTouchOutside(false);
        // Neither outside touches nor the back key close the dialog; only the button handlers do.
        setCancelable(false);

        TextView tvTitle = findViewById(Ids.confirmTitle);
        tvContent = findViewById(Ids.confirmContent);
        tvHeader = findViewById(Ids.confirmHeader);
        TextView tvPositiveButton = findViewById(Ids.confirmPositiveButton);
        TextView tvNegativeButton = findViewById(Ids.confirmNegativeButton);

        tvPositiveButton.setVisibility(positiveButtonVisibility);
        tvNegativeButton.setVisibility(negativeButtonVisibility);

        // Null or empty values leave the layout's own text in place.
        if (!TextUtils.isEmpty(positiveButtonText)) {
            tvPositiveButton.setText(positiveButtonText);
        }
        if (!TextUtils.isEmpty(negativeButtonText)) {
            tvNegativeButton.setText(negativeButtonText);
        }
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }
        if (!TextUtils.isEmpty(header)) {
            tvHeader.setText(header);
        }
        if (!TextUtils.isEmpty(content)) {
            tvContent.setText(content);
        }
        // Tests the shown text rather than the header field, so a header defined in the layout
        // survives. When both are empty, the header view is taken out of the confirmBody group so
        // it leaves no blank space.
        if(TextUtils.isEmpty(tvHeader.getText())){
            ((ViewGroup)findViewById(Ids.confirmBody)).removeView(tvHeader);
        }

        tvPositiveButton.setOnClickListener(this::handlePositiveClick);
        tvNegativeButton.setOnClickListener(this::handleNegativeClick);
    }

    /**
     * 当点击取消按钮
     * @param view 取消按钮
     */
    protected void onNegativeClick(View view) {
        dismiss();
    }

    /**
     * 当点击确认按钮
     * @param view 确认按钮
     */
    protected void onPositiveClick(View view) {
        dismiss();
    }

    /**
     * 构造器
     */
    public static class Builder<T extends FmConfirmDialog> {

        private String content;
        private String header;
        private String title;
        private String positiveButtonText;
        private String negativeButtonText;
        private int positiveButtonVisibility = View.VISIBLE;
        private int negativeButtonVisibility = View.VISIBLE;
        private DialogInterface.OnClickListener positiveButtonListener;
        private DialogInterface.OnClickListener negativeButtonListener;
        /**
         * Protected so that subclass builders can create their dialog with it in newDialog.
         */
        protected final Context context;

        /**
         * 构造方法
         *
         * @param context 上下文
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * 构造
         *
         * @return 对话框
         */
        @SuppressWarnings("unchecked")
        public final T build() {
            // Settings are copied after newDialog returns, so they overwrite anything newDialog
            // set on the same fields. Each call makes a new dialog from the builder's current
            // values.
            T dialog = newDialog();
            dialog.content = this.content;
            dialog.header = this.header;
            dialog.title = this.title;
            dialog.positiveButtonText = this.positiveButtonText;
            dialog.negativeButtonText = this.negativeButtonText;
            dialog.negativeButtonListener = this.negativeButtonListener;
            dialog.positiveButtonListener = this.positiveButtonListener;
            dialog.positiveButtonVisibility = this.positiveButtonVisibility;
            dialog.negativeButtonVisibility = this.negativeButtonVisibility;
            return dialog;
        }

        /**
         * 创建对话框
         *
         * @return 默认的对话框
         */
        protected T newDialog() {
            // The cast is unchecked, so a Builder whose T is a subclass must override this method,
            // as PolicyDialog.Builder does. Otherwise the caller's assignment to T fails with
            // ClassCastException.
            return (T) new FmConfirmDialog(context);
        }

        /**
         * 设置对话框主体显示内容
         */
        public Builder<T> setContent(String content) {
            this.content = content;
            return this;
        }

        /**
         * 设置对话框标题显示内容
         */
        public Builder<T> setHeader(String header) {
            this.header = header;
            return this;
        }

        /**
         * 设置取消按钮的显示内容
         */
        public Builder<T> setNegativeButton(String text) {
            // Changes only the text; a listener set by an earlier two-argument call stays in
            // place.
            this.negativeButtonText = text;
            return this;
        }

        /**
         * 设置取消按钮的显示内容和监听
         */
        public Builder<T> setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = text;
            this.negativeButtonListener = listener;
            return this;
        }

        /**
         * 设置取消按钮的可见性
         */
        public Builder<T> setNegativeButtonVisibility(int visibility) {
            // Expects View.VISIBLE, View.INVISIBLE or View.GONE.
            this.negativeButtonVisibility = visibility;
            return this;
        }

        /**
         * 设置确认按钮的显示内容
         */
        public Builder<T> setPositiveButton(String text) {
            this.positiveButtonText = text;
            return this;
        }

        /**
         * 设置确认按钮的显示内容和监听
         */
        public Builder<T> setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = text;
            this.positiveButtonListener = listener;
            return this;
        }

        /**
         * 设置确认按钮的可见性
         */
        public Builder<T> setPositiveButtonVisibility(int visibility) {
            this.positiveButtonVisibility = visibility;
            return this;
        }

        /**
         * 设置标题
         */
        public Builder<T> setTitle(String title) {
            this.title = title;
            return this;
        }
    }
}
