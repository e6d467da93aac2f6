/*
 * Read-only order record. TradeDataManager keeps only the newest object for each orderNo and skips
 * orders that have none.
 */
package com.zenbenia.data.trade.bean;

/**
 * 委托
 */
public class OrderData {

    private String orderNo;
    private String contractNo;
    private String orderState;

    public String getOrderNo() {
        return orderNo;
    }

    public String getContractNo() {
        return contractNo;
    }

    public String getOrderState() {
        return orderState;
    }
}
