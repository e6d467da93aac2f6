/*
 * Singleton in-memory store of trade login states, orders and matches, held in ConcurrentHashMaps
 * so calls from several threads need no extra locking. Orders and matches are replaced by their
 * number, so only the latest of each is kept, and nothing is ever removed.
 */
package com.zenbenia.trade.data;

import com.zenbenia.data.trade.bean.MatchData;
import com.zenbenia.data.trade.bean.OrderData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Trade login states ("c" connected, "d" disconnected, "t" ready to trade), orders and matches.
 */
public class TradeDataManager {

    private static final TradeDataManager INSTANCE = new TradeDataManager();

    private final Map<String, String> states = new ConcurrentHashMap<>();
    private final Map<String, OrderData> orders = new ConcurrentHashMap<>();
    private final Map<String, MatchData> matches = new ConcurrentHashMap<>();

    public static TradeDataManager getInstance() {
        return INSTANCE;
    }

    public void setTradeState(String companyNo, String userNo, String state) {
        // The key joins company and user with '|', so "A1" and "u2" give "A1|u2".
        // ConcurrentHashMap rejects a null state with a NullPointerException.
        states.put(companyNo + "|" + userNo, state);
    }

    public String getTradeState(String companyNo, String userNo) {
        // Returns null when no state has been set for that pair.
        return states.get(companyNo + "|" + userNo);
    }

    /**
     * Keeps the latest state of each order; queryData is true for the answers of an order query,
     * false for a change pushed on its own.
     */
    public void onOrderData(OrderData order, boolean queryData) {
        if (order.getOrderNo() != null) {
            orders.put(order.getOrderNo(), order);
        }
    }

    public OrderData getOrder(String orderNo) {
        return orders.get(orderNo);
    }

    public void onMatchData(MatchData match) {
        if (match.getMatchNo() != null) {
            matches.put(match.getMatchNo(), match);
        }
    }

    public MatchData getMatch(String matchNo) {
        return matches.get(matchNo);
    }
}
