/*
 * Turns one head and body byte pair from the native library into a ServiceInfo. It returns null
 * when the head is null, has fewer than twelve fields, or has a source, event or error code that
 * is not a number in range. The head is split once and its three numbers are parsed. The other
 * fields are copied as strings, with empty chain and K-line fields given default characters.
 * Finally the body is decoded according to the data kind.
 */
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
    /**
     * One shared instance serves every call; Gson instances are thread-safe, so concurrent parses
     * can reuse it.
     */
    private static final Gson GSON = new Gson();

    public static ServiceInfo getServiceInfo(byte[] srcHead, byte[] srcBody) {
        if (srcHead == null) {
            return null;
        }
        // The limit of 12 stops splitting after the eleventh ';' and keeps trailing empty fields.
        // For example, "81;3;0;1;;C1;;;;;;bad;text" yields twelve fields, and the error text is
        // "bad;text".
        String[] fields = new String(srcHead, StandardCharsets.UTF_8).split(";", 12);
        if (fields.length < 12) {
            EsLog.d(TAG, "bad head: " + fields.length + " fields");
            return null;
        }
        ServiceInfo info = new ServiceInfo();
        // A value that is not a number, or that is out of range such as 70000 for a short, lands
        // in the catch and the whole answer is dropped.
        try {
            info.setSrvSrc(Short.parseShort(fields[0]));
            info.setSrvEvent(Short.parseShort(fields[1]));
            info.setSrvErrorCode(Integer.parseInt(fields[2]));
        } catch (NumberFormatException e) {
            EsLog.d(TAG, "bad head", e);
            return null;
        }
        info.setSrvChain(fields[3].isEmpty() ? '0' : fields[3].charAt(0));
        info.setContractNo(fields[5]);
        info.setUserNo(fields[6]);
        info.setKLineType(fields[7].isEmpty() ? ' ' : fields[7].charAt(0));
        info.setCompanyNo(fields[8]);
        info.setAddressNo(fields[9]);
        info.setTradeApi(fields[10]);
        info.setSrvErrorText(fields[11]);
        // A null or empty body leaves srvData null; otherwise the data kind picks the class to
        // decode into.
        String body = srcBody == null ? "" : new String(srcBody, StandardCharsets.UTF_8);
        if (!body.isEmpty()) {
            Class<?> type = dataClass(fields[4]);
            info.setSrvData(type == null ? body : GSON.fromJson(body, type));
        }
        return info;
    }

    /**
     * Matches the whole string, so a kind such as "AO", lowercase "a" or an empty string gets null
     * and the body is kept as text.
     */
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
