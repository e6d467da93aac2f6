/*
 * Mutable plate node. Plates form a tree in which parentPlateNo names another plate's plateNo.
 */
package com.zenbenia.data.quote.bean;

import java.util.List;

/**
 * 板块; a top plate has an empty parent.
 */
public class Plate {

    private String plateNo;
    private String parentPlateNo;
    private String plateName;
    /**
     * Has a getter but no setter, so it holds whatever list the object was created with, or null.
     * The list is returned as is, and changes made through it change the plate.
     */
    private List<String> contractNos;

    public String getPlateNo() {
        return plateNo;
    }

    public void setPlateNo(String plateNo) {
        this.plateNo = plateNo;
    }

    public String getParentPlateNo() {
        return parentPlateNo;
    }

    public void setParentPlateNo(String parentPlateNo) {
        this.parentPlateNo = parentPlateNo;
    }

    public String getPlateName() {
        return plateName;
    }

    public void setPlateName(String plateName) {
        this.plateName = plateName;
    }

    public List<String> getContractNos() {
        return contractNos;
    }
}
