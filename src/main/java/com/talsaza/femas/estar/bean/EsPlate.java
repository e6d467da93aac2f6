package com.talsaza.femas.estar.bean;

import com.zenbenia.data.quote.bean.Plate;

/**
 * 页面用板块
 */
public class EsPlate {

    private final String plateNo;
    private final String parentPlateNo;
    private final String plateName;

    public EsPlate(Plate plate) {
        plateNo = plate.getPlateNo();
        parentPlateNo = plate.getParentPlateNo();
        plateName = plate.getPlateName();
    }

    public String getPlateNo() {
        return plateNo;
    }

    public String getParentPlateNo() {
        return parentPlateNo;
    }

    public String getPlateName() {
        return plateName;
    }
}
