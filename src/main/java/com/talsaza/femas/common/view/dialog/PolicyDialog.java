/*
 * Shows a non-cancelable agreement dialog that turns each matched 《…》 pair in its header and
 * content text into a colored, clickable link, and records acceptance in shared preferences under
 * "hasShowRule". The static show methods go through the nested Builder, whose newDialog copies the
 * listener and link map into the dialog. onCreate then rewrites both text views with link spans.
 * Declining calls killApp, and accepting stores the flag and notifies the listener.
 * checkPolicyRule reads that flag and resetPolicyRule clears it.
 */
package com.talsaza.femas.common.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talsaza.femas.common.FmColor;
import com.talsaza.femas.common.FmString;
import com.talsaza.femas.common.FmStyle;

import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.interfaces.IFmPolicyRuleListener;
import com.talsaza.femas.common.manager.FmPageManager;
import com.talsaza.femas.common.manager.FmStorageManager;
import com.talsaza.femas.common.util.FmStringUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;

import java.util.Map;

/**
 * 协议弹框
 */

public class PolicyDialog extends FmConfirmDialog {
    private IFmPolicyRuleListener ruleListener;
    private Map<String, String> linkMap;

    public static boolean checkPolicyRule(Context context) {
        // True only after a positive click stored the flag; false while the key is absent,
        // including after resetPolicyRule.
        return FmStorageManager.getFmSharedPreferences(context).getBoolean("hasShowRule", false);
    }

    /*
    * 处理《》包裹的文本变色点击跳转H5页面
    * */
    private void applyClickableLinks(TextView textView) {
        String text = String.valueOf(textView.getText());

        if (TextUtils.isEmpty(text)) {
            return;
        }

        final Context context = getContext();
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(text);
        char[] textArray = text.toCharArray();
        int startIndex, endIndex;
        for (int x = 0; x < textArray.length; x++) {
            if ('《' == textArray[x]) {
                //查找《》包裹的超链接
                startIndex = x;
                // Finds the first closing bracket after the opening one; indexOf gives -1 when
                // none follows, which fails the check below, so an unmatched 《 stays plain.
                // Example: in "读《A》" x=1 gives endIndex=3 and title "A", and the spans cover
                // indices 1 to 3, brackets included.
                endIndex = text.indexOf('》', x);
                if (endIndex > startIndex) {
                    //包裹的文本
                    String title = text.substring(startIndex + 1, endIndex);
                    builder.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View v) {
                            String url = null;
                            if (linkMap != null) {
                                // Link map keys are the bare title text, without the brackets.
                                url = linkMap.get(title);
                            }
                            if (FmStringUtil.isNotEmpty(url)) {
                                if (url.startsWith("http") || url.startsWith("www.")) {
                                    FmPageManager.openRemoteH5(v.getContext(), url, "{\"title\":\"" + title + "\"}");
                                } else {
                                    FmPageManager.openH5(v.getContext(), url, null, "{\"title\":\"" + title + "\"}");
                                }
                            } else if (title.contains("协议")) {
                                if (ruleListener != null) {
                                    ruleListener.onUserAgreementClick(context);
                                }
                            } else if (title.contains("政策")) {
                                if (ruleListener != null) {
                                    ruleListener.onPrivacyPolicyClick(context);
                                }
                            }
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            // Keeps the color from the ForegroundColorSpan but drops the default
                            // link underline.
                            ds.setUnderlineText(false);
                        }
                    }, startIndex, endIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, FmColor.policyLink)), startIndex, endIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Resumes the scan after the closing bracket, so a 《 inside an already matched
                    // pair never starts a new link.
                    x = endIndex;
                }
            }
        }
        // A transparent highlight hides the pressed background that LinkMovementMethod would
        // otherwise draw.
        textView.setHighlightColor(ContextCompat.getColor(context, android.R.color.transparent));
        // Without this movement method the clickable spans receive no taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance()); // 开始响应点击事件
        textView.setText(builder);
    }

    public static void resetPolicyRule(Context context) {
        FmStorageManager.getFmSharedPreferences(context).edit().remove("hasShowRule").apply();
    }

    public static void show(Context context, IFmPolicyRuleListener ruleListener){
        new PolicyDialog.Builder(context).ruleListener(ruleListener)
                .setHeader(context.getString(FmString.policyHeader))
                .setContent(context.getString(FmString.policyContent))
                .setNegativeButton("不同意并退出")
                .setPositiveButton("同意").build().show();
    }

    public static void show(Context context, String title, String header, String contentAgree, IFmPolicyRuleListener ruleListener){
        new PolicyDialog.Builder(context).ruleListener(ruleListener)
                .setTitle(title)
                .setHeader(header)
                .setContent(contentAgree)
                .setNegativeButton("不同意并退出")
                .setPositiveButton("同意").build().show();
    }

    private PolicyDialog(Context context) {
        super(context, FmStyle.policyDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Disabling outside touches and the back key leaves the two buttons as the only way out.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        applyClickableLinks(tvHeader);
        applyClickableLinks(tvContent);
    }

    @Override
    protected void onNegativeClick(View v) {
        super.onNegativeClick(v);
        // The base negative handling runs first; the flag is never stored here, so checkPolicyRule
        // stays false.
        FemasBaseApi.getInstance().killApp();
    }

    @Override
    protected void onPositiveClick(View v) {
        // Rapid repeated taps return early, so the flag write and callback do not run twice.
        if (FmSystemInfoUtil.isFastOperate()) {
            return;
        }
        super.onPositiveClick(v);
        // The flag is saved before the listener runs, so checkPolicyRule already returns true
        // inside onPolicyRuleCallBack.
        FmStorageManager.getFmSharedPreferences(getContext()).edit().putBoolean("hasShowRule", true).apply();
        if (ruleListener != null){
            ruleListener.onPolicyRuleCallBack(true);
        }
    }

    public static class Builder extends FmConfirmDialog.Builder<PolicyDialog>{
        private IFmPolicyRuleListener ruleListener;
        private Map<String, String> linkMap;

        public Builder(Context context) {
            super(context);
        }

        /**
         * Maps link titles to URLs; with no map or no entry, clicks fall back to the keyword-based
         * listener callbacks.
         */
        public Builder linkMap(Map<String, String> linkMap){
            this.linkMap = linkMap;
            return this;
        }

        @Override
        protected PolicyDialog newDialog() {
            // Copies the builder's listener and link map into the dialog before it is created, so
            // onCreate and click handling see them.
            PolicyDialog dialog = new PolicyDialog(context);
            dialog.ruleListener = ruleListener;
            dialog.linkMap = linkMap;
            return dialog;
        }

        public Builder ruleListener(IFmPolicyRuleListener ruleListener){
            this.ruleListener = ruleListener;
            return this;
        }
    }
}
