/*
 * One match, linked to its order by orderNo. TradeDataManager stores matches by matchNo and
 * ignores any whose matchNo is null.
 */
package com.zenbenia.data.trade.bean;

/**
 * 成交
 */
public class MatchData {

    private String matchNo;
    private String orderNo;
    private long matchQty;

    public String getMatchNo() {
        return matchNo;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public long getMatchQty() {
        return matchQty;
    }
}
