/*
 * Keeps one process-wide registry of server addresses: quote and history-quote lists that ignore
 * null and repeated entries, and a map of trade addresses keyed by company, user, address number
 * and trade API joined with '|'. The concurrent collections let threads add, remove and read
 * without locks, and the getters hand out copies so callers cannot change the stored lists.
 */
package com.zenbenia.address;

import com.zenbenia.data.common.bean.AddrInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The server addresses the SDK is connected to: quote, history quote and, per trade login,
 * trade addresses.
 */
public class AddrInfoManager {

    private static final AddrInfoManager INSTANCE = new AddrInfoManager();

    private final List<AddrInfo> quoteAddrs = new CopyOnWriteArrayList<>();
    private final List<AddrInfo> hisQuoteAddrs = new CopyOnWriteArrayList<>();
    private final Map<String, AddrInfo> tradeAddrs = new ConcurrentHashMap<>();

    public static AddrInfoManager getInstance() {
        return INSTANCE;
    }

    private static void add(List<AddrInfo> list, AddrInfo addrInfo) {
        // AddrInfo equality is ip and port, so one endpoint is kept once.
        if (addrInfo != null && !list.contains(addrInfo)) {
            list.add(addrInfo);
        }
    }

    public void addAddrInfo(AddrInfo addrInfo) {
        add(quoteAddrs, addrInfo);
    }

    public void removeAddrInfo(AddrInfo addrInfo) {
        quoteAddrs.remove(addrInfo);
    }

    public void addHisQuoteAddrInfo(AddrInfo addrInfo) {
        add(hisQuoteAddrs, addrInfo);
    }

    public void removeHisQuoteAddrInfo(AddrInfo addrInfo) {
        hisQuoteAddrs.remove(addrInfo);
    }

    public List<AddrInfo> getQuoteAddrInfos() {
        // A snapshot: adds or removes made afterwards do not show in the returned list.
        return new ArrayList<>(quoteAddrs);
    }

    public List<AddrInfo> getHisQuoteAddrInfos() {
        return new ArrayList<>(hisQuoteAddrs);
    }

    public void updateAddrInfo(String companyNo, String userNo, String addressNo, String tradeApi,
                               AddrInfo addrInfo) {
        // A later update with the same four parts replaces the earlier address; a null part
        // becomes the text "null" in the key.
        tradeAddrs.put(companyNo + "|" + userNo + "|" + addressNo + "|" + tradeApi, addrInfo);
    }

    public AddrInfo getTradeAddrInfo(String companyNo, String userNo, String addressNo, String tradeApi) {
        return tradeAddrs.get(companyNo + "|" + userNo + "|" + addressNo + "|" + tradeApi);
    }
}
