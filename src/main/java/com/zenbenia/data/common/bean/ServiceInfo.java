/*
 * Mutable holder for one parsed library answer. ByteToObjectUtil.getServiceInfo creates it and
 * fills every field from a ';'-separated head and an optional body. Whenever an instance is
 * returned, the source, event and error code parsed successfully. Text fields hold the head's
 * strings as given, possibly empty. srvData is null for an empty body, a typed object for a known
 * data kind, or the raw body text otherwise.
 */
package com.zenbenia.data.common.bean;

/**
 * One answer of the native library: its source (81/82 quote, 72 history, 84 trade, 78 news,
 * 77 monitor), event, error and data.
 */
public class ServiceInfo {

    /**
     * Kept as short; getServiceInfo returns null for a head whose value is outside the short
     * range, such as 40000.
     */
    private short srvSrc;
    private short srvEvent;
    private int srvErrorCode;
    private String srvErrorText;
    /**
     * The first character of the head's chain field, or '0' when that field is empty.
     */
    private char srvChain;
    /**
     * The first character of the head's K-line field, or a space when that field is empty.
     */
    private char kLineType;
    private String contractNo;
    private String userNo;
    private String companyNo;
    private String addressNo;
    private String tradeApi;
    /**
     * Its runtime type can be AddrInfo, TradeLoginRsp, OrderData, MatchData or String, so check it
     * with instanceof before casting.
     */
    private Object srvData;

    public short getSrvSrc() {
        return srvSrc;
    }

    public void setSrvSrc(short srvSrc) {
        this.srvSrc = srvSrc;
    }

    public short getSrvEvent() {
        return srvEvent;
    }

    public void setSrvEvent(short srvEvent) {
        this.srvEvent = srvEvent;
    }

    public int getSrvErrorCode() {
        return srvErrorCode;
    }

    public void setSrvErrorCode(int srvErrorCode) {
        this.srvErrorCode = srvErrorCode;
    }

    public String getSrvErrorText() {
        return srvErrorText;
    }

    public void setSrvErrorText(String srvErrorText) {
        this.srvErrorText = srvErrorText;
    }

    public char getSrvChain() {
        return srvChain;
    }

    public void setSrvChain(char srvChain) {
        this.srvChain = srvChain;
    }

    public char getKLineType() {
        return kLineType;
    }

    public void setKLineType(char kLineType) {
        this.kLineType = kLineType;
    }

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getUserNo() {
        return userNo;
    }

    public void setUserNo(String userNo) {
        this.userNo = userNo;
    }

    public String getCompanyNo() {
        return companyNo;
    }

    public void setCompanyNo(String companyNo) {
        this.companyNo = companyNo;
    }

    public String getAddressNo() {
        return addressNo;
    }

    public void setAddressNo(String addressNo) {
        this.addressNo = addressNo;
    }

    public String getTradeApi() {
        return tradeApi;
    }

    public void setTradeApi(String tradeApi) {
        this.tradeApi = tradeApi;
    }

    public Object getSrvData() {
        return srvData;
    }

    public void setSrvData(Object srvData) {
        this.srvData = srvData;
    }
}
