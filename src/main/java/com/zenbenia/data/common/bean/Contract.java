/*
 * A contract with its commodity number and, once setCommodity is called, the Commodity object
 * itself.
 */
package com.zenbenia.data.common.bean;

/**
 * 合约
 */
public class Contract {

    private String contractNo;
    private String contractName;
    private String commodityNo;
    /**
     * transient, so Java serialization and Gson's default settings skip it; it stays null until
     * setCommodity is called.
     */
    private transient Commodity commodity;

    public String getContractNo() {
        return contractNo;
    }

    public String getContractName() {
        return contractName;
    }

    public String getCommodityNo() {
        return commodityNo;
    }

    public Commodity getCommodity() {
        return commodity;
    }

    public void setCommodity(Commodity commodity) {
        this.commodity = commodity;
    }

    /**
     * Returns only the contract number, which can be null.
     */
    @Override
    public String toString() {
        return contractNo;
    }
}
