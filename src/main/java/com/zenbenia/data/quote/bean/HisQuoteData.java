/*
 * Immutable bar holding open, high, low, close and average prices, three counts as BigInteger and
 * a validity flag. The constructor takes every value at once and widens the three long counts to
 * BigInteger. No value is checked or derived.
 */
package com.zenbenia.data.quote.bean;

import java.math.BigInteger;

/**
 * One minute or K-line bar. dateTimeStamp is yyyyMMddHHmmssSSS, tradeDate yyyyMMdd. A minute
 * after the last traded one of the day is not valid and carries no prices.
 */
public class HisQuoteData {

    /**
     * Stored unparsed. Comparing these strings orders bars by time only while every stamp has the
     * same 17-digit length.
     */
    private final String dateTimeStamp;
    /**
     * Stored as a number, so trading days in yyyyMMdd form compare and sort numerically.
     */
    private final long tradeDate;
    private final double openPrice;
    private final double highPrice;
    private final double lowPrice;
    private final double closePrice;
    private final double avgPrice;
    private final BigInteger volume;
    private final BigInteger totalQty;
    private final BigInteger position;
    /**
     * When false, the price fields carry no real prices; check isValidity before drawing or
     * averaging a bar.
     */
    private final boolean validity;

    public HisQuoteData(String dateTimeStamp, long tradeDate, double openPrice, double highPrice,
                        double lowPrice, double closePrice, double avgPrice, long volume,
                        long totalQty, long position, boolean validity) {
        this.dateTimeStamp = dateTimeStamp;
        this.tradeDate = tradeDate;
        this.openPrice = openPrice;
        this.highPrice = highPrice;
        this.lowPrice = lowPrice;
        this.closePrice = closePrice;
        this.avgPrice = avgPrice;
        // The three counts go through BigInteger.valueOf, which keeps each long exactly.
        this.volume = BigInteger.valueOf(volume);
        this.totalQty = BigInteger.valueOf(totalQty);
        this.position = BigInteger.valueOf(position);
        this.validity = validity;
    }

    public String getDateTimeStamp() {
        return dateTimeStamp;
    }

    public long getTradeDate() {
        return tradeDate;
    }

    public double getOpenPrice() {
        return openPrice;
    }

    public double getHighPrice() {
        return highPrice;
    }

    public double getLowPrice() {
        return lowPrice;
    }

    public double getClosePrice() {
        return closePrice;
    }

    public double getAvgPrice() {
        return avgPrice;
    }

    public BigInteger getVolume() {
        return volume;
    }

    public BigInteger getTotalQty() {
        return totalQty;
    }

    public BigInteger getPosition() {
        return position;
    }

    /**
     * The getter is named after the field, so JavaBeans-based tools see a property called
     * validity.
     */
    public boolean isValidity() {
        return validity;
    }
}
