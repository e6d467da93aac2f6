package com.talsaza.femas.estar.bean;

import com.talsaza.femas.estar.interfaces.EsQuoteCallback;
import com.zenbenia.data.common.bean.Contract;

/**
 * 历史行情订阅请求(3 成交明细，4 分时，5 K线，6 多日分时)
 */
public class HisQuoteRequest extends QuoteRequest {

    private int requestDays;
    private boolean multiDay;
    private int kLinePeriodType;
    private int kLineCount;
    private int kLineStart;
    private int detailCount;

    public HisQuoteRequest(Contract contract, EsQuoteCallback callback) {
        super(contract, callback);
    }

    public int getRequestDays() {
        return requestDays;
    }

    public void setRequestDays(int requestDays) {
        this.requestDays = requestDays;
    }

    public boolean isMultiDay() {
        return multiDay;
    }

    public void setMultiDay(boolean multiDay) {
        this.multiDay = multiDay;
    }

    public int getKLinePeriodType() {
        return kLinePeriodType;
    }

    public void setKLinePeriodType(int kLinePeriodType) {
        this.kLinePeriodType = kLinePeriodType;
    }

    public int getKLineCount() {
        return kLineCount;
    }

    public void setKLineCount(int kLineCount) {
        this.kLineCount = kLineCount;
    }

    public int getKLineStart() {
        return kLineStart;
    }

    public void setKLineStart(int kLineStart) {
        this.kLineStart = kLineStart;
    }

    public int getDetailCount() {
        return detailCount;
    }

    public void setDetailCount(int detailCount) {
        this.detailCount = detailCount;
    }
}
