package com.talsaza.femas.estar.bean;

/**
 * 分时/K线图的一个点，价格已按精度格式化
 */
public class EsChartBean {

    private short priceTick;
    private String timestamp;
    private String tradingDay;
    private String tradeDate;
    private String open;
    private String high;
    private String low;
    private String close;
    private String price;
    private String averagePrice;
    private String volume;
    private String totalVolume;
    private String openInterest;

    public void setPriceTick(short priceTick) {
        this.priceTick = priceTick;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setTradingDay(String tradingDay) {
        this.tradingDay = tradingDay;
    }

    public void setTradeDate(String tradeDate) {
        this.tradeDate = tradeDate;
    }

    public void setOpen(String open) {
        this.open = open;
    }

    public void setHigh(String high) {
        this.high = high;
    }

    public void setLow(String low) {
        this.low = low;
    }

    public String getClose() {
        return close;
    }

    public void setClose(String close) {
        this.close = close;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setAveragePrice(String averagePrice) {
        this.averagePrice = averagePrice;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public void setTotalVolume(String totalVolume) {
        this.totalVolume = totalVolume;
    }

    public void setOpenInterest(String openInterest) {
        this.openInterest = openInterest;
    }
}
