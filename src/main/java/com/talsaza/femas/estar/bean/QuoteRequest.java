/*
 * Holds one live-quote subscription: a fixed contract, a callback that release clears to null, and
 * a type byte that stays 0 until setType is called.
 */
package com.talsaza.femas.estar.bean;

import com.talsaza.femas.estar.interfaces.EsQuoteCallback;
import com.zenbenia.data.common.bean.Contract;

/**
 * 即时行情订阅请求：合约、回调及数据类型(0 行情，1 五档，2 两者，7 登录)
 */
public class QuoteRequest {

    private final Contract contract;
    /**
     * Volatile so that a release on one thread is seen by another thread reading getCallback.
     */
    private volatile EsQuoteCallback callback;
    private byte type;

    protected QuoteRequest(Contract contract, EsQuoteCallback callback) {
        this.contract = contract;
        this.callback = callback;
    }

    /**
     * Sole factory; the constructor is protected so subclasses can also build requests.
     */
    public static QuoteRequest create(Contract contract, EsQuoteCallback callback) {
        return new QuoteRequest(contract, callback);
    }

    public Contract getContract() {
        return contract;
    }

    /**
     * @return 回调，释放后为null
     */
    public EsQuoteCallback getCallback() {
        return callback;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    /**
     * 释放回调：之后的推送不再到达原页面
     */
    public void release() {
        callback = null;
    }
}
