package com.talsaza.femas.deep.bean;

/**
 * 深度监管信息：本机 IP、MAC、采集器采集的设备信息、密钥版本及采集结果码，以 JSON 发给页面。
 */
public class DeepSupervise {
    private String ip;
    private String mac;
    private String info;
    private String keyVersion;
    private int code;

    public DeepSupervise(String ip, String mac, String info) {
        this.ip = ip;
        this.mac = mac;
        this.info = info;
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }

    public String getInfo() {
        return info;
    }

    public String getKeyVersion() {
        return keyVersion;
    }

    public void setKeyVersion(String keyVersion) {
        this.keyVersion = keyVersion;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
