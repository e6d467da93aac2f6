/*
 * Holds one position record on the mobile side and copies it field for field into the library's
 * PositionData through toPosition. Every field has a plain getter and setter, and nothing is
 * checked, derived or normalised. Whatever the setters received, including nulls and language
 * defaults, is exactly what the resulting PositionData receives.
 */
package com.star.mobile;

import com.zenbenia.data.trade.bean.PositionData;

import java.math.BigInteger;

public class SPositionData {

    /**
     * The String identifiers and numbers stay null until set, and toPosition passes a null on
     * unchanged.
     */
    private String companyNo;
    private String positionNo;
    private String userNo;
    private String addressNo;
    private String contractNo;
    private char direct;
    private char hedge;
    /**
     * Price, profit, deposit and value fields are primitive doubles. An unset one reads as 0.0,
     * which cannot be told apart from a real zero.
     */
    private double positionPrice;
    private double tPositionPrice;
    /**
     * Quantities are BigInteger, so large counts cannot overflow here. Unlike the doubles, an
     * unset quantity stays null rather than zero.
     */
    private BigInteger positionQty;
    private BigInteger prePositionQty;
    private String matchNo;
    /**
     * matchDateTime is an opaque string; this class imposes no date format and never parses it.
     */
    private String matchDateTime;
    private double profitCalcPrice;
    private double floatProfit;
    private double floatProfitTBT;
    private double depositCalcPrice;
    private double deposit;
    private double keepDeposit;
    private double marketValue;
    private BigInteger canCoverQty;
    private BigInteger frozenQty;
    /**
     * streamId is a primitive long and reads as 0 until set.
     */
    private long streamId;

    public String getAddressNo() {
        return addressNo;
    }

    /**
     * Returns the stored BigInteger itself. BigInteger is immutable, so a caller cannot change
     * this object's quantity through the returned value.
     */
    public BigInteger getCanCoverQty() {
        return canCoverQty;
    }

    public String getCompanyNo() {
        return companyNo;
    }

    public String getContractNo() {
        return contractNo;
    }

    public double getDeposit() {
        return deposit;
    }

    public double getDepositCalcPrice() {
        return depositCalcPrice;
    }

    public char getDirect() {
        return direct;
    }

    public double getFloatProfit() {
        return floatProfit;
    }

    public double getFloatProfitTBT() {
        return floatProfitTBT;
    }

    public BigInteger getFrozenQty() {
        return frozenQty;
    }

    public char getHedge() {
        return hedge;
    }

    public double getKeepDeposit() {
        return keepDeposit;
    }

    public double getMarketValue() {
        return marketValue;
    }

    public String getMatchDateTime() {
        return matchDateTime;
    }

    public String getMatchNo() {
        return matchNo;
    }

    public String getPositionNo() {
        return positionNo;
    }

    public double getPositionPrice() {
        return positionPrice;
    }

    public BigInteger getPositionQty() {
        return positionQty;
    }

    public BigInteger getPrePositionQty() {
        return prePositionQty;
    }

    public double getProfitCalcPrice() {
        return profitCalcPrice;
    }

    public long getStreamId() {
        return streamId;
    }

    /**
     * The accessor pair is named getTPositionPrice/setTPositionPrice, with an upper-case T, even
     * though the field itself is tPositionPrice.
     */
    public double getTPositionPrice() {
        return tPositionPrice;
    }

    public String getUserNo() {
        return userNo;
    }

    public void setAddressNo(String addressNo) {
        this.addressNo = addressNo;
    }

    public void setCanCoverQty(BigInteger canCoverQty) {
        this.canCoverQty = canCoverQty;
    }

    public void setCompanyNo(String companyNo) {
        this.companyNo = companyNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public void setDeposit(double deposit) {
        this.deposit = deposit;
    }

    public void setDepositCalcPrice(double depositCalcPrice) {
        this.depositCalcPrice = depositCalcPrice;
    }

    public void setDirect(char direct) {
        this.direct = direct;
    }

    public void setFloatProfit(double floatProfit) {
        this.floatProfit = floatProfit;
    }

    public void setFloatProfitTBT(double floatProfitTBT) {
        this.floatProfitTBT = floatProfitTBT;
    }

    public void setFrozenQty(BigInteger frozenQty) {
        this.frozenQty = frozenQty;
    }

    public void setHedge(char hedge) {
        this.hedge = hedge;
    }

    public void setKeepDeposit(double keepDeposit) {
        this.keepDeposit = keepDeposit;
    }

    public void setMarketValue(double marketValue) {
        this.marketValue = marketValue;
    }

    public void setMatchDateTime(String matchDateTime) {
        this.matchDateTime = matchDateTime;
    }

    public void setMatchNo(String matchNo) {
        this.matchNo = matchNo;
    }

    public void setPositionNo(String positionNo) {
        this.positionNo = positionNo;
    }

    public void setPositionPrice(double positionPrice) {
        this.positionPrice = positionPrice;
    }

    public void setPositionQty(BigInteger positionQty) {
        this.positionQty = positionQty;
    }

    public void setPrePositionQty(BigInteger prePositionQty) {
        this.prePositionQty = prePositionQty;
    }

    public void setProfitCalcPrice(double profitCalcPrice) {
        this.profitCalcPrice = profitCalcPrice;
    }

    public void setStreamId(long streamId) {
        this.streamId = streamId;
    }

    public void setTPositionPrice(double tPositionPrice) {
        this.tPositionPrice = tPositionPrice;
    }

    public void setUserNo(String userNo) {
        this.userNo = userNo;
    }
    
    /**
     * Builds a new PositionData on every call and sets all 23 fields, one setter per field. A
     * later setter call on this object does not affect a PositionData already returned.
     */
    public PositionData toPosition() {
        PositionData positionData = new PositionData();
        positionData.setCompanyNo(this.companyNo);
        positionData.setPositionNo(this.positionNo);
        positionData.setUserNo(this.userNo);
        positionData.setAddressNo(this.addressNo);
        positionData.setContractNo(this.contractNo);
        positionData.setDirect(this.direct);
        positionData.setHedge(this.hedge);
        positionData.setPositionPrice(this.positionPrice);
        positionData.setTPositionPrice(this.tPositionPrice);
        // The quantity references are shared with the result rather than copied, which is harmless
        // because BigInteger cannot be modified.
        positionData.setPositionQty(this.positionQty);
        positionData.setPrePositionQty(this.prePositionQty);
        positionData.setMatchNo(this.matchNo);
        positionData.setMatchDateTime(this.matchDateTime);
        positionData.setProfitCalcPrice(this.profitCalcPrice);
        positionData.setFloatProfit(this.floatProfit);
        positionData.setFloatProfitTBT(this.floatProfitTBT);
        positionData.setDepositCalcPrice(this.depositCalcPrice);
        positionData.setDeposit(this.deposit);
        positionData.setKeepDeposit(this.keepDeposit);
        positionData.setMarketValue(this.marketValue);
        positionData.setCanCoverQty(this.canCoverQty);
        positionData.setFrozenQty(this.frozenQty);
        positionData.setStreamId(this.streamId);
        return positionData;
    }
}
