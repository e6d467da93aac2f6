/*
 * Consent dialog built on FmConfirmDialog for a user agreement and privacy policy. show builds it
 * through a private Builder that adds the rule listener. onCreate turns each bracketed title in
 * the header and content into a tappable link routed to that listener. Confirming dismisses the
 * dialog, saves hasShowRule as true in the shared preferences from FmStorageManager and reports
 * true to the listener; cancelling dismisses the dialog and ends the process. checkPolicyRule
 * reads that flag and resetPolicyRule removes it, so the outcome persists across launches.
 */
package com.talsaza.femas.common.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talsaza.femas.res.Colors;
import com.talsaza.femas.res.Strings;
import com.talsaza.femas.res.Styles;

import com.talsaza.femas.common.interfaces.IFmPolicyRuleListener;
import com.talsaza.femas.common.manager.FmStorageManager;

public class PolicyDialog extends FmConfirmDialog {

    /**
     * Set only by the builder and may be null. In that case the links do nothing and confirm only
     * saves the flag.
     */
    private IFmPolicyRuleListener ruleListener;

    private PolicyDialog(Context context) {
        super(context, Styles.policyDialog);
    }

    private static class Builder extends FmConfirmDialog.Builder<PolicyDialog> {

        private IFmPolicyRuleListener listener;

        public Builder(Context context) {
            super(context);
        }

        @Override
        protected PolicyDialog newDialog() {
            PolicyDialog dialog = new PolicyDialog(context);
            // The listener is copied onto the dialog here because FmConfirmDialog.Builder.build
            // copies only its own fields.
            dialog.ruleListener = listener;
            return dialog;
        }

        public PolicyDialog.Builder ruleListener(IFmPolicyRuleListener listener) {
            this.listener = listener;
            return this;
        }
    }

    public static boolean checkPolicyRule(Context context) {
        SharedPreferences sharedPreferences = FmStorageManager.getFmSharedPreferences(context);
        // Returns false until confirm has been tapped once, and again after resetPolicyRule.
        return sharedPreferences.getBoolean("hasShowRule", false);
    }

    private void addClickableLinks(TextView textView) {
        // Spans are built from the text the view already shows, so this must run after
        // FmConfirmDialog.onCreate has applied the texts.
        String text = String.valueOf(textView.getText());

        if (TextUtils.isEmpty(text)) {
            return;
        }
        final Context context = getContext();

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(text);

        // 添加前后书名号内容高亮样式
        char left = '\u300a';
        char right = '\u300b';
        // For each opening mark, the span runs to the nearest closing mark after it, both marks
        // included, and i then jumps past it. Writing [ and ] for the two marks, the text x[A]y[B]
        // gets two spans covering [A] and [B]. An opening mark with no closing mark after it is
        // skipped.
        for (int i = 0; i < text.toCharArray().length; i++) {
            if (left == text.toCharArray()[i]) {
                int last = text.indexOf(right, i);
                if (last > i) {
                    final String linkText = text.substring(i, last + 1);
                    //设置点击事件监听器
                    ssb.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            if (ruleListener == null) {
                                return;
                            }
                            // Which listener method runs depends on which of two keywords the link
                            // text contains, checked in this order. A link containing neither
                            // keyword does nothing.
                            if (linkText.contains("\u534f\u8bae")) {
                                ruleListener.onUserAgreementClick(context);
                            } else if (linkText.contains("\u653f\u7b56")) {
                                ruleListener.onPrivacyPolicyClick(context);
                            }
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            // Keeps the link colour but drops the underline that ClickableSpan
                            // draws.
                            ds.setUnderlineText(false);
                        }
                    }, i, last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    //设置颜色
                    ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, Colors.link)), i, last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i = last;
                }
            }
        }
        // The transparent highlight hides the tap highlight. LinkMovementMethod is what lets the
        // ClickableSpans receive taps.
        textView.setHighlightColor(ContextCompat.getColor(context, android.R.color.transparent));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(ssb);
    }


    public static void resetPolicyRule(Context context) {
        SharedPreferences sharedPreferences = FmStorageManager.getFmSharedPreferences(context);
        // apply writes asynchronously, but reads through the same preferences see the removal at
        // once.
        sharedPreferences.edit()
                .remove("hasShowRule")
                .apply();
    }


    public static void show(Context context, IFmPolicyRuleListener listener) {
        Builder builder = new Builder(context);
        // No title is set, so the layout's title text stays. The header and content come from
        // string resources, and the buttons get fixed labels. Neither button has a listener, so
        // taps reach this class's hooks.
        PolicyDialog policyDialog = builder.ruleListener(listener)
                .setHeader(context.getString(Strings.policyHeader))
                .setContent(context.getString(Strings.policyContent))
                .setNegativeButton("\u9000\u51fa")
                .setPositiveButton("\u540c\u610f")
                .build();
        policyDialog.show();
    }

    /**
     * An empty or null title, header or content keeps the layout's text, and an empty header with
     * no layout text is removed.
     */
    public static void show(Context context, String title, String header, String content, IFmPolicyRuleListener listener) {
        Builder builder = new Builder(context);
        PolicyDialog policyDialog = builder.ruleListener(listener)
                .setTitle(title)
                .setHeader(header)
                .setContent(content)
                .setNegativeButton("\u9000\u51fa")
                .setPositiveButton("\u540c\u610f")
                .build();
        policyDialog.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the texts are already in the views. tvHeader may already be
        // detached from the layout, which does not stop this call.
        addClickableLinks(tvHeader);
        addClickableLinks(tvContent);
    }

    @Override
    protected void onNegativeClick(View view) {
        super.onNegativeClick(view);
        // Ends the process right after dismissing; the listener is not told about the refusal.
        System.exit(0);
    }

    @Override
    protected void onPositiveClick(View view) {
        super.onPositiveClick(view);
        SharedPreferences sharedPreferences = FmStorageManager.getFmSharedPreferences(getContext());
        sharedPreferences.edit()
                .putBoolean("hasShowRule", true)
                .apply();

        if (ruleListener != null) {
            ruleListener.onPolicyRuleCallBack(true);
        }
    }
}
