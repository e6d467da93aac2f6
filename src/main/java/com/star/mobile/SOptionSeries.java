/*
 * Converts a mobile option series into the library's OptionSeries. It derives a target contract
 * number from the series number and prefers the contract EsDataApi returns for it over the stored
 * targetContract. The commodity, seriesNo, expiryDate and expiryDays are passed through, and
 * seriesNo is kept in its original, unreplaced form.
 */
package com.star.mobile;

import com.zenbenia.data.api.EsDataApi;
import com.zenbenia.data.common.bean.Contract;
import com.zenbenia.data.common.bean.OptionSeries;

public class SOptionSeries {
    private SCommodity commodity;
    private long expiryDate;
    private int expiryDays;
    private String seriesNo;
    private SContract targetContract; //标的合约

    public SCommodity getCommodity() {
        return commodity;
    }

    public long getExpiryDate() {
        return expiryDate;
    }

    public int getExpiryDays() {
        return expiryDays;
    }

    public String getSeriesNo() {
        return seriesNo;
    }

    public SContract getTargetContract() {
        return targetContract;
    }

    public void setCommodity(SCommodity commodity) {
        this.commodity = commodity;
    }

    public void setExpiryDate(long expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setExpiryDays(int expiryDays) {
        this.expiryDays = expiryDays;
    }

    public void setSeriesNo(String seriesNo) {
        this.seriesNo = seriesNo;
    }

    public void setTargetContract(SContract targetContract) {
        this.targetContract = targetContract;
    }
    
    public OptionSeries toOptionSeries() {
        OptionSeries optionSeries = new OptionSeries();
        optionSeries.setCommodity(commodity != null ? commodity.toCommodity() : null);

        // Trace: "X|O|Y|ABCDE" becomes "X|F|Y|ABCDE". Its last segment "ABCDE" has five
        // characters, so the final two characters of the whole string are cut, giving "X|F|Y|ABC".
        // A last segment of four or fewer characters keeps the whole string. With no "|" at all,
        // lastIndexOf gives -1 and the whole string is the segment.
        String seriesStr = this.seriesNo.replace("|O|", "|F|");
        String targetNo = seriesStr.substring(seriesStr.lastIndexOf("|") + 1);
        if (targetNo.length() > 4) {
            targetNo = seriesStr.substring(0, seriesStr.length()-2);
        } else {
            targetNo = seriesStr;
        }

        // The stored targetContract is the fallback, used only when this lookup returns null.
        Contract contract = EsDataApi.getContract(targetNo);
        if (contract != null) {
            optionSeries.setTargetContract(contract);
        } else {
            optionSeries.setTargetContract(targetContract != null ? targetContract.toContract() : null);
        }
        optionSeries.setSeriesNo(seriesNo);
        optionSeries.setExpiryDate(expiryDate);
        optionSeries.setExpiryDays(expiryDays);

        return optionSeries;
    }
}
