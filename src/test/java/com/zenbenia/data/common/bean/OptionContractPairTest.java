/*
 * Checks that OptionContractPair, used as its own Comparator, orders by the numeric value of the
 * strike string. So "10" and "10.0" compare equal, and "9.5" sorts ahead of "10".
 */
package com.zenbenia.data.common.bean;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OptionContractPairTest {

    private static OptionContractPair pair(String strike) {
        OptionContractPair pair = new OptionContractPair();
        pair.setStrikePrice(strike);
        return pair;
    }

    @Test
    public void ordersByNumericStrikeAndEqualStrikesCompareEqual() {
        OptionContractPair ten = pair("10");
        assertEquals(0, ten.compare(ten, pair("10.0")));
        List<OptionContractPair> pairs = new ArrayList<>(Arrays.asList(ten, pair("9.5"), pair("10")));
        pairs.sort(ten);
        // The expected text relies on each pair's toString giving its strike. List.sort is stable,
        // so the two equal strikes keep their order.
        assertEquals("[9.5, 10, 10]", pairs.toString());
    }
}
