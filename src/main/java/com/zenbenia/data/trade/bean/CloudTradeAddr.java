/*
 * Holds one trade address as a mutable bean: a number, a name, a host and a port, each stored and
 * returned as given with no checks.
 */
package com.zenbenia.data.trade.bean;

/**
 * 云交易地址信息
 */

public class CloudTradeAddr {

    private String tradeAddrNo;
    private String tradeAddrName;
    private String ip;
    /**
     * Primitive, so it stays 0 until setPort is called.
     */
    private int port;

    public String getIP() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getTradeAddrName() {
        return tradeAddrName;
    }

    public String getTradeAddrNo() {
        return tradeAddrNo;
    }

    public void setIP(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setTradeAddrName(String tradeAddrName) {
        this.tradeAddrName = tradeAddrName;
    }

    public void setTradeAddrNo(String tradeAddrNo) {
        this.tradeAddrNo = tradeAddrNo;
    }
}
