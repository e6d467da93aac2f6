/*
 * Holds one trading server endpoint, meaning its ip and port, along with a display name, an
 * address number and the owning company. Equality and hashing use only ip and port, so these
 * objects can key sets and maps of endpoints.
 */
package com.zenbenia.data.common.bean;

import android.text.TextUtils;

import java.util.Objects;

/**
 * 交易服务器地址信息bean
 */
public class AddrInfo {

    private String ip;
    private int port;
    private String name;
    private String addrNo;
    private String companyNo;
    private String companyName;

    public String getAddrNo() {
        return addrNo;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCompanyNo() {
        return companyNo;
    }

    public String getIp() {
        return ip;
    }

    public String getName() {
        return name;
    }

    public int getPort() {
        return port;
    }

    /**
     * Falls back to ip:port when no name is set, and shows a missing ip as ---, so a null ip with
     * port 8080 yields ---:8080.
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return (TextUtils.isEmpty(ip) ? "---" : ip) + ":" + port;
    }

    public void setAddrNo(String addrNo) {
        this.addrNo = addrNo;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setCompanyNo(String companyNo) {
        this.companyNo = companyNo;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AddrInfo addrInfo = (AddrInfo) o;
        // Only ip and port decide equality, so two entries for the same endpoint with different
        // names or company fields count as equal.
        return port == addrInfo.port &&
                Objects.equals(ip, addrInfo.ip);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps equal objects in the same
        // hash bucket.
        return Objects.hash(ip, port);
    }

    @Override
    public String toString() {
        return "AddrInfo{" +
                "ip='" + ip + '\'' +
                ", port=" + port +
                ", name='" + name + '\'' +
                ", addrNo='" + addrNo + '\'' +
                ", companyNo='" + companyNo + '\'' +
                ", companyName='" + companyName + '\'' +
                '}';
    }
}
