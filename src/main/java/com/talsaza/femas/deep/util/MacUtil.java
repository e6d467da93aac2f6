/*
 * Finds the device MAC by trying five sources in a fixed order and returning the first value that
 * passes isValidMac, recording each tried source's raw result in an optional map. Values built
 * from interface bytes are formatted by bytesToMacString as lowercase hex without separators.
 * Values from WifiManager and from the wlan0 address file arrive as the platform's own text, which
 * may contain colons, so isValidMac strips colons before comparing. When no source gives a valid
 * value, the result is "".
 */
package com.talsaza.femas.deep.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;

public class MacUtil {
    private static final String TAG = "MacUtil";

    /**
     * Scans interfaces in the order getNetworkInterfaces yields them and returns the first one
     * that is up, not loopback, not virtual and has a hardware address; a SocketException, which
     * isUp can also throw, ends the whole scan with null.
     */
    private static String getHardwareMacFromInterfaces() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces != null && networkInterfaces.hasMoreElements()) {
                //遍历网卡
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                //跳过回环、虚拟及未启用的网卡
                if (networkInterface == null || networkInterface.isLoopback() || networkInterface.isVirtual() || !networkInterface.isUp()) {
                    continue;
                }
                byte[] address = networkInterface.getHardwareAddress();
                if (address != null) {
                    return bytesToMacString(address);
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    @SuppressLint("HardwareIds")
    private static String getWifiMac(Context context) {
        if (context != null) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                return wifiInfo.getMacAddress();
            }
        }
        return "";
    }

    /**
     * 通过IP获取Mac
     *
     * @param ip IP地址
     * @return Mac
     */
    private static String getMacByIp(Context context, String ip) {

        if (TextUtils.isEmpty(ip)) {
            ip = IPUtil.getIPAddress(context);
        }

        try {
            NetworkInterface byInetAddress = NetworkInterface.getByInetAddress(InetAddress.getByName(ip));
            if (byInetAddress != null) {
                byte[] address = byInetAddress.getHardwareAddress();
                if (address != null) {
                    return bytesToMacString(address);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * byte数组转化为mac常见的字符形式，无0x，每个字节都是两位十六进制数
     *
     * @param arrayBytes 字节数组
     */
    private static String bytesToMacString(byte[] arrayBytes) {
        StringBuffer stringBuffer = new StringBuffer(arrayBytes.length);
        for (byte b : arrayBytes) {
            int i = b & 0xFF;
            String strHex = Integer.toHexString(i);
            if (strHex.length() == 1) {
                stringBuffer.append("0");
            }
            stringBuffer.append(strHex);
        }
        return String.valueOf(stringBuffer);
    }

    /**
     * 检测 MAC 是否有效
     *
     * @param mac MAC
     * @return 是否
     */
    private static boolean isValidMac(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return false;
        }

        mac = mac.replaceAll(":", "");

        return !"020000000000".equals(mac.trim())
                && !"000000000000".equals(mac.trim())
                && !"580203040506".equals(mac.trim());
    }


    /**
     * Returns the first output line of reading the wlan0 address file, trimmed, or null when there
     * is no output or exec fails.
     */
    private static String getMacFromCommand() {
        String command = "cat /sys/class/net/wlan0/address";
        String mac = null;

        LineNumberReader lineReader = null;
        Process process = null;

        try {
            process = Runtime.getRuntime().exec(command);
            if (process != null) {
                lineReader = new LineNumberReader(
                        new InputStreamReader(process.getInputStream()));
                // The loop body returns at once, so only the first line is used; finally still
                // runs and destroys the process.
                while ((mac = lineReader.readLine()) != null) {
                    return mac.trim();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // destroy also closes the process's streams, and with them the reader over its output.
            if (process != null) process.destroy();
        }

        return mac;
    }

    /**
     * Matches the interface name case-insensitively and returns null if wlan0 is absent, has no
     * hardware address, or the scan throws.
     */
    private static String getWlan0Mac() {
        String interfaceName = "wlan0";
        String mac = null;

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface
                    .getNetworkInterfaces();

            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface == null) {
                    continue;
                }

                if (interfaceName.equalsIgnoreCase(networkInterface
                        .getName())) {
                    byte[] address = networkInterface.getHardwareAddress();

                    if (address != null) {
                        return bytesToMacString(address);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mac;
    }

    /// 获取mac地址依次通过下面五个步骤，前一步获取不到有效MAC时进入下一步：
    // 步骤1 通过wifi获取，MAC为空或者为"020000000000"、"000000000000"、"580203040506"时视为无效；
    // 步骤2 获取wlan0的MAC；
    // 步骤3 执行linux命令获取/sys/class/net/wlan0/address 下的mac值
    // 步骤4 通过ip获取mac，未传入ip时使用本机ip
    // 步骤5 通过网卡列表获取第一个有mac值的网卡的mac，都没有则返回空字符串
    // 每一步的结果都记录到 map 中
    public static String getMacAddress(Context context) {
        return getMacAddress(context, null);
    }

    public static String getMacAddress(Context context, String ip) {
        return getMacAddress(context, ip, null);
    }

    /**
     * A null map is replaced by a local one so the puts need no checks; a caller's map receives
     * only the keys of the steps actually reached, e.g. just "getWifiMac" when the Wi-Fi value is
     * valid.
     */
    public static String getMacAddress(Context context, String ip, HashMap<String, Object> map) {

        if (map == null) {
            map = new HashMap<>();
        }
        String result = getWifiMac(context);
        map.put("getWifiMac", result);

        if (isValidMac(result)) {
            Log.d(TAG, "getWifiMac: ");
            return result;
        }
        result = getWlan0Mac();
        map.put("getWlan0Mac", result);

        if (isValidMac(result)) {
            Log.d(TAG, "getWlan0Mac: ");
            return result;
        }
        result = getMacFromCommand();
        map.put("getMacFromCommand", result);

        if (isValidMac(result)) {
            Log.d(TAG, "getMacFromCommand: ");
            return result;
        }

        // The ip argument is passed through unchanged, so a null from the one-argument overload
        // makes getMacByIp look up the local IP itself.
        result = getMacByIp(context, ip);
        map.put("getMacByIp", result);

        if (isValidMac(result)) {
            Log.d(TAG, "getMacByIp: ");
            return result;
        }

        // Its result is stored under "getAvailableMac", not under this method's name.
        result = getHardwareMacFromInterfaces();
        map.put("getAvailableMac", result);

        if (isValidMac(result)) {
            Log.d(TAG, "getAvailableMac: ");
            return result;
        }

        // 所有方式均未获取到有效 MAC
        return "";
    }

}
