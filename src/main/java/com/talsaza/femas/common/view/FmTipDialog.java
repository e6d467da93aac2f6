/*
 * Text-only dialog whose one setting, the message, is passed through its Builder. The constructor
 * is private, so build is the only way to create one. build stores the builder's text on the new
 * dialog, and onCreate shows it in the Ids.message view of Layouts.tipDialog. There are no
 * buttons, and nothing here dismisses the dialog; it keeps Dialog's default cancel behaviour.
 */
package com.talsaza.femas.common.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.talsaza.femas.res.Ids;
import com.talsaza.femas.res.Layouts;
import com.talsaza.femas.res.Styles;

/**
 * Describe:文本对话框
 */
public class FmTipDialog extends Dialog {

    private String message;

    private FmTipDialog(Context context) {
        super(context, Styles.dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.tipDialog);
        TextView titleView = findViewById(Ids.message);
        // A null message, when setContent was never called, shows as empty text.
        titleView.setText(message);
    }

    /**
     * 构造器
     */
    public static class Builder {

        private String content;
        private final Context context;

        /**
         * 构造器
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
        public FmTipDialog build() {
            FmTipDialog dialog = new FmTipDialog(context);
            dialog.message = this.content;
            return dialog;
        }

        /**
         * 设置弹窗标题内容
         *
         * @param text 文本内容
         * @return 弹窗
         */
        public Builder setContent(String text) {
            this.content = text;
            return this;
        }
    }
}
