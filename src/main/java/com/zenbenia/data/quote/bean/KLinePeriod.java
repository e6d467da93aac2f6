/*
 * Immutable pair of bar unit and bar count, stored as given. For example, new KLinePeriod('M', 5)
 * describes five-minute bars.
 */
package com.zenbenia.data.quote.bean;

/**
 * K线周期: kind 'M' (minutes) or 'D' (days), and how many of them make one bar.
 */
public class KLinePeriod {

    private final char kLineType;
    private final int kLineSlice;

    public KLinePeriod(char kLineType, int kLineSlice) {
        this.kLineType = kLineType;
        this.kLineSlice = kLineSlice;
    }

    public char getKLineType() {
        return kLineType;
    }

    public int getKLineSlice() {
        return kLineSlice;
    }
}
