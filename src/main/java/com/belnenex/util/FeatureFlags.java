package com.belnenex.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's features, from the text after "server_features:": items "name=value" separated by
 * ';', ',' or white space, e.g. "sn=0x500;enabled=1;heartbeat=0". A flag is on when its value is 1.
 */
public class FeatureFlags {
    private static final Map<String, String> features = new HashMap<>();

    public static synchronized void reset() {
        features.clear();
    }

    public static synchronized void load(String text) {
        if (text == null) {
            return;
        }
        for (String item : text.trim().split("[;,\\s]+")) {
            int eq = item.indexOf('=');
            if (eq > 0) {
                features.put(item.substring(0, eq).toLowerCase(), item.substring(eq + 1));
            }
        }
    }

    /** The host asks the app to reset both links when the host link ends. */
    public static synchronized boolean isEnabled() {
        return "1".equals(features.get("enabled"));
    }

    /** "heartbeat=0": the host does not want the control-link heartbeat. */
    public static synchronized boolean isHeartBeatDisabled() {
        return "0".equals(features.get("heartbeat"));
    }

    /** "host=1": the TV runs in host mode, where each cast first asks the TV's permission. */
    public static synchronized boolean isHostMode() {
        return "1".equals(features.get("host"));
    }

    /** "pro=1": the TV takes the pen, the file browser and the Pro camera screen. */
    public static synchronized boolean isPro() {
        return "1".equals(features.get("pro"));
    }

    /** "windows=1": the host's windows feature; My Live then opens its Pro screen, as with pro=1. */
    public static synchronized boolean isWindows() {
        return "1".equals(features.get("windows"));
    }

    /** The file screen's name for host mode. */
    public static boolean isHostFeatureEnabled() {
        return isHostMode();
    }
}
