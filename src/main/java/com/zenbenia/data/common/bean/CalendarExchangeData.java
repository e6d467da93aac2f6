/*
 * Carries one event from the exchange event calendar: a contract number, an integer exchange code,
 * an integer event type and its descriptive text, all stored and read back through plain
 * accessors.
 */
package com.zenbenia.data.common.bean;

public class CalendarExchangeData {

    private String contractNo;
    /**
     * Numeric code kept as given, since nothing here maps it to an exchange.
     */
    private int exchange;
    // 交易所发生事件类型
    private int type;
    // 交易所发生的事件详细描述文字
    private String content;

    public String getContent() {
        return content;
    }

    public String getContractNo() {
        return contractNo;
    }

    public int getExchange() {
        return exchange;
    }

    public int getType() {
        return type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public void setExchange(int exchange) {
        this.exchange = exchange;
    }

    public void setType(int type) {
        this.type = type;
    }
}
