/*
 * Groups two option contracts under one strike price and orders such pairs by that price. Any
 * instance can serve as the Comparator, because compare reads only its two arguments.
 */
package com.zenbenia.data.common.bean;

import java.util.Comparator;

/**
 * 期权合约对
 */
public class OptionContractPair implements Comparator<OptionContractPair> {

    private String strikePrice;
    private Contract contract1;
    private Contract contract2;

    public Contract getContract1() {
        return contract1;
    }

    public Contract getContract2() {
        return contract2;
    }

    public String getStrikePrice() {
        return strikePrice;
    }

    public void setContract1(Contract contract1) {
        this.contract1 = contract1;
    }

    public void setContract2(Contract contract2) {
        this.contract2 = contract2;
    }

    public void setStrikePrice(String strikePrice) {
        this.strikePrice = strikePrice;
    }

    @Override
    public String toString() {
        return strikePrice;
    }

    @Override
    public int compare(OptionContractPair data1, OptionContractPair data2) {
        return Double.compare(Double.parseDouble(data1.strikePrice),
                Double.parseDouble(data2.strikePrice));
    }
}
