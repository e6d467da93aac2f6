/*
 * Wraps one contract's snapshot, fetched once from EsDataApi.getSnapshot at construction, and
 * turns it into display values. Getters read the stored Snapshot, widen counts to BigInteger and
 * use only the first bid and ask level. String getters format prices with the commodity's
 * pricePrec decimals. Since nothing refetches, a new QuoteBetData is needed to see newer prices. A
 * missing snapshot becomes an empty one, so the getters then give zeros, "0.00%" and "--" for
 * limits.
 */
package com.zenbenia.data.quote.bean;

import com.zenbenia.data.api.EsDataApi;
import com.zenbenia.data.common.bean.Commodity;
import com.zenbenia.data.common.bean.Contract;

import java.math.BigInteger;
import java.util.Locale;

/**
 * 即时行情: the contract's current snapshot, with change, percentage and limits worked out from
 * the previous settlement price.
 */
public class QuoteBetData {

    /**
     * The snapshot as the library hands it: prices, quantities and five bid/ask levels {price, qty}.
     */
    public static class Snapshot {
        /**
         * Digits of the snapshot time; null in an empty snapshot.
         */
        public String time;
        public double preClose, preSettle, open, high, low, last;
        public long prePosition, lastQty, totalQty, position;
        /**
         * Each row is one level {price, qty}; only row 0 is read here.
         */
        public double[][] bid, ask;
    }

    private final Commodity commodity;
    private final Snapshot snapshot;

    public QuoteBetData(Contract contract) {
        commodity = contract.getCommodity();
        Snapshot found = EsDataApi.getSnapshot(contract.getContractNo());
        // A null answer is replaced by an empty Snapshot, so the getters never see a null
        // snapshot. Its numbers are 0 and its time and arrays are null.
        snapshot = found != null ? found : new Snapshot();
    }

    /**
     * Reads column col of the first level, or 0 when the array is null, empty or too short. For
     * example, bid {{3500.0, 12}} with col 1 gives 12.
     */
    private static double level(double[][] levels, int col) {
        return levels != null && levels.length > 0 && levels[0].length > col ? levels[0][col] : 0;
    }

    private String format(double price) {
        // Builds the pattern from pricePrec, so 2 turns 3500.5 into "3500.50". Locale.US keeps the
        // decimal separator a dot whatever the device locale.
        return String.format(Locale.US, "%." + commodity.getPricePrec() + "f", price);
    }

    /**
     * Date and time of the snapshot, yyyyMMddHHmmssSSS.
     */
    public BigInteger getTradeDay() {
        return snapshot.time == null ? BigInteger.ZERO : new BigInteger(snapshot.time);
    }

    public double getBuyPrice() {
        return level(snapshot.bid, 0);
    }

    public BigInteger getBuyQty() {
        // The quantity is stored as a double inside the level array; the cast drops any fraction.
        return BigInteger.valueOf((long) level(snapshot.bid, 1));
    }

    public double getSellPrice() {
        return level(snapshot.ask, 0);
    }

    public BigInteger getSellQty() {
        return BigInteger.valueOf((long) level(snapshot.ask, 1));
    }

    public double getLastPrice() {
        return snapshot.last;
    }

    public BigInteger getLastQty() {
        return BigInteger.valueOf(snapshot.lastQty);
    }

    public double getOpenPrice() {
        return snapshot.open;
    }

    public double getHighPrice() {
        return snapshot.high;
    }

    public double getLowPrice() {
        return snapshot.low;
    }

    public double getPreClosingPrice() {
        return snapshot.preClose;
    }

    public double getPreSettlePrice() {
        return snapshot.preSettle;
    }

    public BigInteger getPosition() {
        return BigInteger.valueOf(snapshot.position);
    }

    public BigInteger getPrePositionQty() {
        return BigInteger.valueOf(snapshot.prePosition);
    }

    public BigInteger getAddPositionQty() {
        // Change in open interest against the previous day: position 1200 and prePosition 1000
        // give 200. The result can be negative.
        return BigInteger.valueOf(snapshot.position - snapshot.prePosition);
    }

    public BigInteger getTotalQty() {
        return BigInteger.valueOf(snapshot.totalQty);
    }

    /**
     * Last price less the previous settlement; 0 until the first trade.
     */
    public double getPriceChange() {
        // A missing previous settlement also gives 0. For example, last 3520 and preSettle 3500
        // give 20.
        return snapshot.last == 0 || snapshot.preSettle == 0 ? 0 : snapshot.last - snapshot.preSettle;
    }

    public String getPriceChangeString() {
        return format(getPriceChange());
    }

    public String getPriceChangePercentageString() {
        // For example, a change of 20 on preSettle 3500 gives 0.571..., shown as "0.57%";
        // preSettle 0 shows "0.00%".
        double pct = snapshot.preSettle == 0 ? 0 : getPriceChange() * 100 / snapshot.preSettle;
        return String.format(Locale.US, "%.2f%%", pct);
    }

    /**
     * The previous settlement moved by the commodity's limit ratio, kept inside the tick grid;
     * "--" when the commodity has no daily limit.
     */
    public String getLimitUpPriceString() {
        return limit(1);
    }

    public String getLimitDownPriceString() {
        return limit(-1);
    }

    private String limit(int side) {
        // No limit is shown when the ratio is 0 or less or when there is no previous settlement.
        if (commodity.getLimitRatio() <= 0 || snapshot.preSettle == 0) {
            return "--";
        }
        // side is +1 for the upper limit and -1 for the lower. preSettle 3501 with ratio 0.05
        // gives 3676.05 up and 3325.95 down.
        double price = snapshot.preSettle * (1 + side * commodity.getLimitRatio());
        double tick = commodity.getTickSize();
        if (tick > 0) {
            double ticks = price / tick;
            // Up rounds down and down rounds up to a whole tick, so both stay within the limit.
            // With tick 2 the example gives 1838 ticks, which is 3676, and 1663 ticks, which is
            // 3326. The 1e-9 slack lets a value that lands on a tick, such as 1837.9999999999998,
            // still count as 1838.
            price = (side > 0 ? Math.floor(ticks + 1e-9) : Math.ceil(ticks - 1e-9)) * tick;
        }
        return format(price);
    }
}
