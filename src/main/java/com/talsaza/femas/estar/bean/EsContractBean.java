package com.talsaza.femas.estar.bean;

/**
 * 合约行情或一笔成交明细，价格已按精度格式化；未设的字段不出现在JSON中
 */
public class EsContractBean {

    private Short priceTick;
    private Integer foreignPriceDeno;
    private String name;
    private String price;
    private String bidPrice1;
    private String askPrice1;
    private String bidVolume1;
    private String askVolume1;
    private String open;
    private String high;
    private String low;
    private String preClose;
    private String preSettl;
    private String upperLimit;
    private String lowerLimit;
    private String priceRise;
    private String priceRiseDiff;
    private String openInterest;
    private String preOpenInterest;
    private String tradeVolume;
    private String blockVolume;
    private String updateTime;
    private String tradingDay;
    private String nature;

    public void setPriceTick(short priceTick) {
        this.priceTick = priceTick;
    }

    public void setForeignPriceDeno(int foreignPriceDeno) {
        this.foreignPriceDeno = foreignPriceDeno;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setBidPrice1(String bidPrice1) {
        this.bidPrice1 = bidPrice1;
    }

    public void setAskPrice1(String askPrice1) {
        this.askPrice1 = askPrice1;
    }

    public void setBidVolume1(String bidVolume1) {
        this.bidVolume1 = bidVolume1;
    }

    public void setAskVolume1(String askVolume1) {
        this.askVolume1 = askVolume1;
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

    public void setPreClose(String preClose) {
        this.preClose = preClose;
    }

    public void setPreSettl(String preSettl) {
        this.preSettl = preSettl;
    }

    public void setUpperLimit(String upperLimit) {
        this.upperLimit = upperLimit;
    }

    public void setLowerLimit(String lowerLimit) {
        this.lowerLimit = lowerLimit;
    }

    public void setPriceRise(String priceRise) {
        this.priceRise = priceRise;
    }

    public void setPriceRiseDiff(String priceRiseDiff) {
        this.priceRiseDiff = priceRiseDiff;
    }

    public void setOpenInterest(String openInterest) {
        this.openInterest = openInterest;
    }

    public void setPreOpenInterest(String preOpenInterest) {
        this.preOpenInterest = preOpenInterest;
    }

    public void setTradeVolume(String tradeVolume) {
        this.tradeVolume = tradeVolume;
    }

    public void setBlockVolume(String blockVolume) {
        this.blockVolume = blockVolume;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setTradingDay(String tradingDay) {
        this.tradingDay = tradingDay;
    }

    public void setNature(String nature) {
        this.nature = nature;
    }
}
