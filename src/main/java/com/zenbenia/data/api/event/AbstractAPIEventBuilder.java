package com.zenbenia.data.api.event;

public abstract class AbstractAPIEventBuilder<T extends AbstractAPIEvent> {

    int action;
    String userNo;
    String contractNo;
    int srvErrorCode;
    String srvErrorText;
    boolean srvChain;
    char kLineType;
    Object data;

    public void setAction(int action) {
        this.action = action;
    }

    public void setUserNo(String userNo) {
        this.userNo = userNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public void setSrvErrorCode(int srvErrorCode) {
        this.srvErrorCode = srvErrorCode;
    }

    public void setSrvErrorText(String srvErrorText) {
        this.srvErrorText = srvErrorText;
    }

    public void setSrvChain(boolean srvChain) {
        this.srvChain = srvChain;
    }

    public void setKLineType(char kLineType) {
        this.kLineType = kLineType;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * Each call makes a new event from the current values, so one builder can produce several
     * events.
     */
    public abstract AbstractEvent buildEvent();
}
