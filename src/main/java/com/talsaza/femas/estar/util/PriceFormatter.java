/*
 * Rounds prices half-up to a number of decimals; a double is first turned into its Double.toString
 * text, so rounding works on those decimal digits.
 */
package com.talsaza.femas.estar.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 按品种价格精度(小数位数)格式化价格，四舍五入
 */
public class PriceFormatter {

    public static String formatPrice(double price, int precision) {
        return formatPriceText(Double.toString(price), precision);
    }

    /**
     * @param price 价格文本，如"2359.45"
     * @return 保留 precision 位小数的文本；不是数字时原样返回
     */
    public static String formatPriceText(String price, int precision) {
        if (price == null) {
            return "";
        }
        try {
            // A negative precision counts as 0, e.g. "2359.45" with -1 gives "2359".
            return new BigDecimal(price.trim()).setScale(Math.max(0, precision), RoundingMode.HALF_UP)
                    .toPlainString();
        } catch (NumberFormatException e) {
            return price;
        }
    }
}
