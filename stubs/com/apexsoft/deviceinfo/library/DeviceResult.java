/*
 * Only holds three values set at construction and returns them.
 */
package com.apexsoft.deviceinfo.library;

/**
 * Stand-in for the ApexSoft device-info SDK's result (an outside SDK no registry serves): the collected text, the
 * version of the key it is sealed with and a code, 0 when collected.
 */
public class DeviceResult {
    private final int code;
    private final String result;
    private final String rsaVersion;

    public DeviceResult(int code, String result, String rsaVersion) {
        this.code = code;
        this.result = result;
        this.rsaVersion = rsaVersion;
    }

    public int getCode() {
        return code;
    }

    public String getResult() {
        return result;
    }

    public String getRsaVersion() {
        return rsaVersion;
    }
}
