/*
 * Builds the flat JSON messages the client sends to the host. Each one is a map serialized with
 * Gson, with no line end appended. Heartbeats carry a running number kept in a static counter that
 * setHeartbeatCounter resets.
 */
package com.belnenex.host;

import android.os.Build;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class HostJsonMessages {
    /**
     * Shared by every caller, and set back to 0 each time HostService starts a worker.
     */
    private static int heartbeatCounter = 0;

    public static String buildClientInfo() {
        // Because this is a HashMap, the keys appear in the JSON in no fixed order.
        Map<String, Object> map = new HashMap<>();
        map.put("reportClientInfo", "N");
        map.put("clientName", Build.MODEL);
        map.put("clientType", 1);
        map.put("isTouchable", 0);
        map.put("versionName", "7.9.6");
        map.put("versionCode", 273);
        return new Gson().toJson(map);
    }

    public static String buildCancelCastRequest() {
        Map<String, Object> map = new HashMap<>();
        map.put("cancelCastRequest", true);
        return new Gson().toJson(map);
    }

    public static String buildCastRequest(int action) {
        Map<String, Object> map = new HashMap<>();
        map.put("requestCast", action);
        return new Gson().toJson(map);
    }

    public static String buildHeartbeat() {
        Map<String, Object> map = new HashMap<>();
        // Post-increment, so the first heartbeat after a reset carries 0 and the next carries 1.
        map.put("heartbeat", heartbeatCounter++);
        return new Gson().toJson(map);
    }

    public static String buildReplyInfo(){
        Map<String, Object> map = new HashMap<>();
        map.put("replyInfo",0);
        return new Gson().toJson(map);
    }

    public static void setHeartbeatCounter(int counter) {
        heartbeatCounter = counter;
    }
}
