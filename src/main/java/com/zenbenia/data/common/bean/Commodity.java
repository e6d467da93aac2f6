/*
 * Read-only set of a commodity's trading parameters. There are no setters, so values stay as the
 * object was created with; QuoteBetData reads them to format and limit prices.
 */
package com.zenbenia.data.common.bean;

import java.util.List;

/**
 * 品种: price precision, denominator, tick, daily limit ratio and trading sessions ("HHmm-HHmm").
 */
public class Commodity {

    private String commodityNo;
    private String commodityName;
    /**
     * QuoteBetData uses this as its number of decimals, e.g. 2 becomes the pattern "%.2f".
     */
    private short pricePrec;
    /**
     * Starts at 1 rather than 0 when nothing is assigned.
     */
    private int priceDeno = 1;
    /**
     * When above 0, QuoteBetData rounds limit prices onto multiples of this.
     */
    private double tickSize;
    /**
     * A ratio of 0 or less makes QuoteBetData show "--" for both limits.
     */
    private double limitRatio;
    private List<String> timeBuckets;

    public String getCommodityNo() {
        return commodityNo;
    }

    public String getCommodityName() {
        return commodityName;
    }

    public short getPricePrec() {
        return pricePrec;
    }

    public int getPriceDeno() {
        return priceDeno;
    }

    public double getTickSize() {
        return tickSize;
    }

    public double getLimitRatio() {
        return limitRatio;
    }

    public List<String> getTimeBuckets() {
        return timeBuckets;
    }
}
