package com.talsaza.femas.estar.interfaces;

import com.zenbenia.data.common.bean.Contract;

/**
 * Receivers of quote events; the type behind payload depends on event and is cast by the receiver.
 */
public interface EsQuoteCallback {
    /**
     *
     * @param event     事件类型
     * @param contract  合约
     * @param payload   补充参数
     */
    void callBackData(byte event, Contract contract, Object payload);

    void callbackNoPermission();
}
