/*
 * Immutable record of one historical trade. Quantities arrive as long and are stored as
 * BigInteger, the same quantity type the other quote beans return.
 */
package com.zenbenia.data.quote.bean;

import java.math.BigInteger;

/**
 * 成交明细: one trade with the open interest after it.
 */
public class HisDetailData {

    private final String dateTimeStamp;
    private final long tradeDate;
    private final double lastPrice;
    private final BigInteger lastQty;
    private final BigInteger position;

    public HisDetailData(String dateTimeStamp, long tradeDate, double lastPrice, long lastQty,
                         long position) {
        this.dateTimeStamp = dateTimeStamp;
        this.tradeDate = tradeDate;
        this.lastPrice = lastPrice;
        // BigInteger.valueOf keeps the exact long value, negatives included. Because the
        // BigInteger is immutable, the getters can hand it out directly.
        this.lastQty = BigInteger.valueOf(lastQty);
        this.position = BigInteger.valueOf(position);
    }

    public String getDateTimeStamp() {
        return dateTimeStamp;
    }

    public long getTradeDate() {
        return tradeDate;
    }

    public double getLastPrice() {
        return lastPrice;
    }

    public BigInteger getLastQty() {
        return lastQty;
    }

    public BigInteger getPosition() {
        return position;
    }
}
