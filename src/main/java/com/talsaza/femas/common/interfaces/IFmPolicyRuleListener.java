package com.talsaza.femas.common.interfaces;

import android.content.Context;

import androidx.annotation.NonNull;

public interface IFmPolicyRuleListener {
    void onPolicyRuleCallBack(boolean agree);

    default void onUserAgreementClick(@NonNull Context context) {
    }

    default void onPrivacyPolicyClick(@NonNull Context context) {
    }
}
