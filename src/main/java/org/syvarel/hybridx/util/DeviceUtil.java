/*
 * Looks up a hardware MAC address in two passes: first the sysfs address files in interface-name
 * order, then Java's NetworkInterface list. Both passes filter through isReal, and any read or
 * permission failure is swallowed so the search continues, or ends with an empty string.
 */
package org.syvarel.hybridx.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public class DeviceUtil {

    /**
     * The MAC of the first network device that has a real one ("aa:bb:cc:dd:ee:ff"): the address files under
     * /sys/class/net, then every interface, up or not. "" when there is none.
     */
    public static String getMacAddress(Context context) {
        // list() returns null when the directory is missing or unreadable, which skips straight to
        // the second pass.
        String[] names = new File("/sys/class/net").list();
        if (names != null) {
            // Sorting makes the choice repeatable, for example eth0 is tried before wlan0.
            Arrays.sort(names);
            for (String name : names) {
                if ("lo".equals(name)) {
                    continue;
                }
                try (BufferedReader reader = new BufferedReader(new FileReader("/sys/class/net/" + name + "/address"))) {
                    String mac = reader.readLine();
                    if (isReal(mac)) {
                        // Trimmed and lower-cased so both passes return the same form, e.g.
                        // "AA:BB:CC:DD:EE:FF" becomes "aa:bb:cc:dd:ee:ff".
                        return mac.trim().toLowerCase(Locale.US);
                    }
                } catch (Exception ignored) {
                }
            }
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = ni.getHardwareAddress();
                // Interfaces without a hardware address return null and are skipped, as are
                // addresses not six bytes long.
                if (address == null || address.length != 6) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : address) {
                    // & 0xFF maps each signed byte to 0-255, e.g. -1 becomes "ff"; a colon goes
                    // before every byte except the first.
                    sb.append(sb.length() == 0 ? "" : ":").append(String.format(Locale.US, "%02x", b & 0xFF));
                }
                if (isReal(sb.toString())) {
                    return sb.toString();
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    private static boolean isReal(String mac) {
        if (mac == null) {
            return false;
        }
        String hex = mac.trim().replace(":", "");
        // With colons removed, the address must be 12 characters long, not all zeros, and not
        // "020000000000".
        return hex.length() == 12 && !hex.matches("0+") && !"020000000000".equals(hex);
    }
}
