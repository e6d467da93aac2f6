/*
 * Checks PriceFormatter's half-up rounding to a number of decimal places and EsUtil.getNature's
 * labelling of a tick row against the row before it.
 */
package com.talsaza.femas.estar.util;

import static org.junit.Assert.assertEquals;

import com.zenbenia.data.quote.bean.HisDetailData;

import org.junit.Test;

public class PriceFormatterTest {

    @Test
    public void pricesRoundHalfUpToThePrecision() {
        assertEquals("2359.5", PriceFormatter.formatPrice(2359.45, 1));
        // 1.005 is stored as a double slightly below 1.005, so reaching 1.01 shows the rounding is
        // decimal half-up rather than binary.
        assertEquals("1.01", PriceFormatter.formatPrice(1.005, 2));
        // The text form pads to the precision ("7" becomes "7.00"), rounds a negative half away
        // from zero and passes "--" through unchanged.
        assertEquals("2360", PriceFormatter.formatPriceText("2359.5", 0));
        assertEquals("7.00", PriceFormatter.formatPriceText("7", 2));
        assertEquals("-0.3", PriceFormatter.formatPriceText("-0.25", 1));
        assertEquals("--", PriceFormatter.formatPriceText("--", 2));
    }

    private static HisDetailData row(double price, long qty, long position) {
        // Timestamp and trade date are fixed, so only price, quantity and position differ between
        // rows.
        return new HisDetailData("20240702100500000", 20240702, price, qty, position);
    }

    @Test
    public void natureFollowsOpenInterestChangeAndPriceDirection() {
        // The previous row has price 10 and position 100, and each row trades 4. A position change
        // of +4 or -4, equal to the quantity, gets a two-sided label. A change of ±2 is labelled
        // by its sign together with the price direction. No change is labelled by price direction
        // alone, with an unchanged price giving the last label.
        HisDetailData before = row(10, 4, 100);
        assertEquals("双开", EsUtil.getNature(row(10, 4, 104), before));
        assertEquals("双平", EsUtil.getNature(row(11, 4, 96), before));
        assertEquals("多开", EsUtil.getNature(row(11, 4, 102), before));
        assertEquals("空开", EsUtil.getNature(row(9, 4, 102), before));
        assertEquals("空平", EsUtil.getNature(row(11, 4, 98), before));
        assertEquals("多平", EsUtil.getNature(row(9, 4, 98), before));
        assertEquals("多换", EsUtil.getNature(row(11, 4, 100), before));
        assertEquals("空换", EsUtil.getNature(row(9, 4, 100), before));
        assertEquals("换手", EsUtil.getNature(row(10, 4, 100), before));
    }
}
