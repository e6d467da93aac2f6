/*
 * Carries device and app details as plain settable values: host, OS name and version, app version,
 * IP, terminal type, two identifiers and the app's size. getOsInfo is the only value derived from
 * the others.
 */
package com.star.mobile;

public class SSystemInfo {
    private String hostName;
    private String idfv;
    private String sysName;
    private String sysVer;
    private String appProductVersion;
    private String ip;
    private char terminalType;
    private String uuid;
    /**
     * Height and width are floats with no unit fixed here, and both read 0.0 until set.
     */
    private float appHeight;
    private float appWidth;

    public float getAppHeight() {
        return appHeight;
    }

    public String getAppProductVersion() {
        return appProductVersion;
    }

    public float getAppWidth() {
        return appWidth;
    }

    public String getHostName() {
        return hostName;
    }

    /**
     * getIP/setIP and getUUID/setUUID use upper-case suffixes, while the fields themselves are ip
     * and uuid.
     */
    public String getIP() {
        return ip;
    }

    public String getIdfv() {
        return idfv;
    }

    /**
     * Joins name and version with a dot, so "OS" and "1.2" give "OS.1.2". A null part appears as
     * the text "null" because Java string concatenation converts it that way.
     */
    public String getOsInfo() {
       return sysName + "." + sysVer;
    }

    public String getSysName() {
        return sysName;
    }

    public String getSysVer() {
        return sysVer;
    }

    public char getTerminalType() {
        return terminalType;
    }

    public String getUUID() {
        return uuid;
    }

    public void setAppHeight(float appHeight) {
        this.appHeight = appHeight;
    }

    public void setAppProductVersion(String appProductVersion) {
        this.appProductVersion = appProductVersion;
    }

    public void setAppWidth(float appWidth) {
        this.appWidth = appWidth;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setIP(String ip) {
        this.ip = ip;
    }

    public void setIdfv(String idfv) {
        this.idfv = idfv;
    }

    public void setSysName(String sysName) {
        this.sysName = sysName;
    }

    public void setSysVer(String sysVer) {
        this.sysVer = sysVer;
    }

    public void setTerminalType(char terminalType) {
        this.terminalType = terminalType;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

}
