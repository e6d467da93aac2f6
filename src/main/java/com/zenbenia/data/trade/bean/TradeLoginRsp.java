/*
 * Login answer whose user and error code are read-only. Only errorText has a setter, so it alone
 * can be replaced after creation.
 */
package com.zenbenia.data.trade.bean;

/**
 * 交易登录应答
 */
public class TradeLoginRsp {

    private String userNo;
    private int errorCode;
    private String errorText;

    public String getUserNo() {
        return userNo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }
}
