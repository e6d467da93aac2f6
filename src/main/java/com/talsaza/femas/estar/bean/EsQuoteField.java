package com.talsaza.femas.estar.bean;

import java.math.BigInteger;

/**
 * 五档中的一档：买价、卖价、买量、卖量
 */
public class EsQuoteField {

    private final double buyPrice;
    private final double sellPrice;
    private final BigInteger buyQty;
    private final BigInteger sellQty;

    public EsQuoteField(double buyPrice, double sellPrice, BigInteger buyQty, BigInteger sellQty) {
        this.buyPrice = buyPrice;
        this.sellPrice = sellPrice;
        this.buyQty = buyQty;
        this.sellQty = sellQty;
    }
}
