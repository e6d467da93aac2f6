/*
 * Converts a mobile-side option pair, made of a strike price string and two contracts, into the
 * library's OptionContractPair. When the first contract's commodity has a price multiple other
 * than 1, the strike is rescaled by that multiple.
 */
package com.star.mobile;

import com.zenbenia.data.api.EsDataApi;
import com.zenbenia.data.common.bean.OptionContractPair;

public class SOptionContractPair {
    private String strikePrice;
    private SContract contract1;
    private SContract contract2;

    public SContract getContract1() {
        return contract1;
    }

    public SContract getContract2() {
        return contract2;
    }

    public String getStrikePrice() {
        return strikePrice;
    }

    public void setContract1(SContract contract1) {
        this.contract1 = contract1;
    }

    public void setContract2(SContract contract2) {
        this.contract2 = contract2;
    }

    public void setStrikePrice(String strikePrice) {
        this.strikePrice = strikePrice;
    }

    /**
     * The commodity is read from contract1 before any null check, so contract1 must be set before
     * this is called. contract2 may be null.
     */
    public OptionContractPair toOptionContractPair() {
        OptionContractPair contractPair = new OptionContractPair();

        SCommodity sCommodity = contract1.getCommodity();
        String strikePrice = this.strikePrice;
        if (sCommodity != null) {
            double priceMultiple = sCommodity.getPriceMultiple();
            // Multiples within 0.000001 of 1 keep the original strike string untouched, so no
            // parse or reformat happens.
            if (Math.abs(priceMultiple - 1.0) > 0.000001f) {
                // Example: strike "2.5" with a multiple of 1000 gives 2500.0, which formatPrice
                // then turns into text for that commodity. A strike that is not numeric throws
                // NumberFormatException, but only on this rescaling path.
                double dPrice = Double.parseDouble(this.strikePrice);
                dPrice = dPrice * priceMultiple;
                strikePrice = EsDataApi.formatPrice(sCommodity.toCommodity(), dPrice);
            }
        }

        contractPair.setStrikePrice(strikePrice);
        contractPair.setContract1(contract1 != null ? contract1.toContract() : null);
        contractPair.setContract2(contract2 != null ? contract2.toContract() : null);

        return contractPair;
    }
}
