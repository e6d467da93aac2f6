/*
 * Immutable core of the SDK's service events. Every value comes from an AbstractAPIEventBuilder at
 * construction and is only read afterward. Each subclass keeps its constructor private and calls
 * it from its own Builder.buildEvent, so a builder is the only way to make one.
 */
package com.zenbenia.data.api.event;

/**
 * An event answered by one of the SDK's services, with its error code, text and data.
 */
public abstract class AbstractAPIEvent extends AbstractEvent {

    private final String userNo;
    private final String contractNo;
    private final int srvErrorCode;
    private final String srvErrorText;
    private final boolean srvChain;
    private final char kLineType;
    private final Object data;

    /**
     * Copies the builder's values once, so later setter calls on the builder do not change this
     * event; data keeps the same object reference the builder held.
     */
    protected AbstractAPIEvent(AbstractAPIEventBuilder builder) {
        super(builder.action);
        userNo = builder.userNo;
        contractNo = builder.contractNo;
        srvErrorCode = builder.srvErrorCode;
        srvErrorText = builder.srvErrorText;
        srvChain = builder.srvChain;
        kLineType = builder.kLineType;
        data = builder.data;
    }

    public String getUserNo() {
        return userNo;
    }

    public String getContractNo() {
        return contractNo;
    }

    public int getSrvErrorCode() {
        return srvErrorCode;
    }

    public String getSrvErrorText() {
        return srvErrorText;
    }

    /**
     * True when this is the last of a chained answer.
     */
    public boolean isSrvChain() {
        return srvChain;
    }

    public char getKLineType() {
        return kLineType;
    }

    public Object getData() {
        return data;
    }
}
