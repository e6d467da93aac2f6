package com.talsaza.femas.common.bean;

/**
 * One tradable instrument in FmAppVersionInfo's tradeInstrumentList, sent to the page as JSON.
 */
public class FmTradeInstrument extends IFmBeanData {
}
