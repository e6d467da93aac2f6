/*
 * Carries the result of an identity check as a mutable bean: user number, certificate type and
 * number, email and phone, each stored and returned unchanged by its own setter and getter.
 */
package com.zenbenia.data.trade.bean;

/**
 * 核实客户身份响应
 */

public class TrdVerifyIdentityRsp {

    private String userNo;
    /**
     * A byte, so it reads 0 until set, unlike the String fields, which read null.
     */
    private byte certificateType;
    private String certificateNo;
    private String email;
    private String phoneNo;

    public String getCertificateNo() {
        return certificateNo;
    }

    public byte getCertificateType() {
        return certificateType;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public String getUserNo() {
        return userNo;
    }

    public void setCertificateNo(String certificateNo) {
        this.certificateNo = certificateNo;
    }

    public void setCertificateType(byte certificateType) {
        this.certificateType = certificateType;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public void setUserNo(String userNo) {
        this.userNo = userNo;
    }
}
