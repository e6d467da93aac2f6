/*
 * Pairs an exchange number with its name. Its text form is the name alone, equality needs both
 * fields to match, and the hash uses only the number.
 */
package com.zenbenia.data.common.bean;

/**
 * 交易所
 */
public class Exchange {

    private String exchangeName;
    private String exchangeNo;

    public String getExchangeName() {
        return exchangeName;
    }

    public String getExchangeNo() {
        return exchangeNo;
    }

    public void setExchangeName(String exchangeName) {
        this.exchangeName = exchangeName;
    }

    public void setExchangeNo(String exchangeNo) {
        this.exchangeNo = exchangeNo;
    }

    @Override
    public String toString() {
        // Shows the bare name wherever the object is turned into text.
        return exchangeName;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Exchange) {
            Exchange exchange = (Exchange) obj;
            return exchange.exchangeNo.equals(exchangeNo) && exchange.exchangeName.equals(exchangeName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashing on exchangeNo alone stays consistent with equals, because equal objects always
        // share that number.
        return exchangeNo.hashCode();
    }

}
