package com.zenbenia.data.util;

import com.google.gson.Gson;
import com.zenbenia.data.common.bean.AddrInfo;
import com.zenbenia.data.common.bean.ServiceInfo;
import com.zenbenia.data.trade.bean.MatchData;
import com.zenbenia.data.trade.bean.OrderData;
import com.zenbenia.data.trade.bean.TradeLoginRsp;

import java.nio.charset.StandardCharsets;

/**
 * Reads the library's answers. The head is UTF-8 text
 * "src;event;errorCode;chain;dataKind;contractNo;userNo;kLineType;companyNo;addressNo;tradeApi;errorText"
 * (the error text last, so it may hold ';'); the body is the data as JSON, its class named by
 * dataKind: A AddrInfo, L TradeLoginRsp, O OrderData, M MatchData; any other body is kept as text.
 */
public class ByteToObjectUtil {

    private static final String TAG = "ByteToObjectUtil";
    private static final Gson GSON = new Gson();

    public static ServiceInfo getServiceInfo(byte[] srcHead, byte[] srcBody) {
        if (srcHead == null) {
            return null;
        }
        String[] f = new String(srcHead, StandardCharsets.UTF_8).split(";", 12);
        if (f.length < 12) {
            EsLog.d(TAG, "bad head: " + f.length + " fields");
            return null;
        }
        ServiceInfo info = new ServiceInfo();
        try {
            info.setSrvSrc(Short.parseShort(f[0]));
            info.setSrvEvent(Short.parseShort(f[1]));
            info.setSrvErrorCode(Integer.parseInt(f[2]));
        } catch (NumberFormatException e) {
            EsLog.d(TAG, "bad head", e);
            return null;
        }
        info.setSrvChain(f[3].isEmpty() ? '0' : f[3].charAt(0));
        info.setContractNo(f[5]);
        info.setUserNo(f[6]);
        info.setKLineType(f[7].isEmpty() ? ' ' : f[7].charAt(0));
        info.setCompanyNo(f[8]);
        info.setAddressNo(f[9]);
        info.setTradeApi(f[10]);
        info.setSrvErrorText(f[11]);
        String body = srcBody == null ? "" : new String(srcBody, StandardCharsets.UTF_8);
        if (!body.isEmpty()) {
            Class<?> type = dataClass(f[4]);
            info.setSrvData(type == null ? body : GSON.fromJson(body, type));
        }
        return info;
    }

    private static Class<?> dataClass(String kind) {
        switch (kind) {
            case "A":
                return AddrInfo.class;
            case "L":
                return TradeLoginRsp.class;
            case "O":
                return OrderData.class;
            case "M":
                return MatchData.class;
            default:
                return null;
        }
    }
}
