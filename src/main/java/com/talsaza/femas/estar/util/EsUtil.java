/*
 * Builds page data from the quote data API: flattens the plate tree to one level, finds a contract
 * in a plate by full or short code, maps page K-line types to periods, and labels a trade's nature
 * by comparing it with the trade before it. All methods are static and keep no state; each call
 * reads fresh data from EsDataApi.
 */
package com.talsaza.femas.estar.util;

import android.text.TextUtils;

import com.talsaza.femas.estar.bean.EsPlate;
import com.zenbenia.data.api.EsDataApi;
import com.zenbenia.data.common.bean.Contract;
import com.zenbenia.data.quote.bean.HisDetailData;
import com.zenbenia.data.quote.bean.KLinePeriod;
import com.zenbenia.data.quote.bean.Plate;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * 易盛行情工具
 */
public class EsUtil {

    /**
     * 页面的板块列表：各顶级板块下的子板块，无子板块的顶级板块本身
     */
    public static List<EsPlate> getInitPlateList() {
        List<EsPlate> plates = new ArrayList<>();
        for (Plate top : EsDataApi.getPlates("")) {
            List<Plate> children = EsDataApi.getPlates(top.getPlateNo());
            // A top plate is listed itself only when it has no children; otherwise only its
            // children appear, so the list never holds both a parent and its child.
            if (children.isEmpty()) {
                plates.add(new EsPlate(top));
            }
            for (Plate child : children) {
                plates.add(new EsPlate(child));
            }
        }
        return plates;
    }

    /**
     * 板块内的合约(contractNo、contractName、commodityNo)
     */
    public static List<Contract> getPlateContracts(Plate plate) {
        return EsDataApi.getPlateContracts(plate.getPlateNo());
    }

    /**
     * 板块内代码相符的合约：code 为合约编号(如"COMEX|F|GC|2412")或品种代码加月份(如"GC2412")；
     * 未给板块时按合约编号查找
     */
    public static Contract getContractFromCodeAndPlate(String code, String plate) {
        if (TextUtils.isEmpty(code)) {
            return null;
        }
        if (TextUtils.isEmpty(plate)) {
            return EsDataApi.getQuoteContract(code);
        }
        for (Contract contract : EsDataApi.getPlateContracts(plate)) {
            String[] parts = contract.getContractNo().split("\\|");
            // A contract number with fewer than four '|' parts is its own short code; the short
            // match ignores case, while the full-number match does not.
            String shortCode = parts.length >= 4 ? parts[2] + parts[3] : contract.getContractNo();
            if (code.equals(contract.getContractNo()) || code.equalsIgnoreCase(shortCode)) {
                return contract;
            }
        }
        return null;
    }

    /**
     * 页面K线类型：1 一分钟，2 五分钟，3 十五分钟，4 三十分钟，5 六十分钟，其他 日K
     */
    public static KLinePeriod getKLinePeriodFromType(int type) {
        switch (type) {
            case 1:
                return new KLinePeriod('M', 1);
            case 2:
                return new KLinePeriod('M', 5);
            case 3:
                return new KLinePeriod('M', 15);
            case 4:
                return new KLinePeriod('M', 30);
            case 5:
                return new KLinePeriod('M', 60);
            default:
                return new KLinePeriod('D', 1);
        }
    }

    /**
     * 成交性质：由本笔与上一笔的持仓变化及价格方向判断
     * @param data 本笔成交
     * @param preData 上一笔成交
     */
    public static String getNature(HisDetailData data, HisDetailData preData) {
        BigInteger change = data.getPosition().subtract(preData.getPosition());
        BigInteger qty = data.getLastQty();
        // A rise in open interest of at least the trade's quantity means both sides opened, e.g.
        // position 100 to 110 with quantity 10 gives 双开; a fall of at least the quantity gives 双平.
        // A quantity of 0 or less skips both cases.
        if (qty.signum() > 0 && change.compareTo(qty) >= 0) {
            return "双开";
        }
        if (qty.signum() > 0 && change.negate().compareTo(qty) >= 0) {
            return "双平";
        }
        // After those cases the sign of the price move against the previous trade decides the
        // side; with no move only the position change labels it, e.g. a rise of 3 with quantity 5
        // at the same price gives 开仓.
        int side = Double.compare(data.getLastPrice(), preData.getLastPrice());
        if (side == 0) {
            return change.signum() > 0 ? "开仓" : change.signum() < 0 ? "平仓" : "换手";
        }
        // 价格上涨为主动买：多开、空平、多换；下跌为主动卖：空开、多平、空换
        if (change.signum() > 0) {
            return side > 0 ? "多开" : "空开";
        }
        if (change.signum() < 0) {
            return side > 0 ? "空平" : "多平";
        }
        return side > 0 ? "多换" : "空换";
    }
}
