package com.belnenex.util;

public class WifiUtils {

    /** True for a dotted IPv4 address: four numbers from 0 to 255. */
    public static boolean isValidIp(String text) {
        return text != null && text.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    }
}
