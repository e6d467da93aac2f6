/*
 * Immutable price and quantity for one order-book level; qty is stored as passed, null included.
 */
package com.zenbenia.data.quote.bean;

import java.math.BigInteger;

/**
 * One level of the order book: price and quantity.
 */
public class QuoteField {

    private final double price;
    private final BigInteger qty;

    public QuoteField(double price, BigInteger qty) {
        this.price = price;
        this.qty = qty;
    }

    public double getPrice() {
        return price;
    }

    public BigInteger getQty() {
        return qty;
    }
}
