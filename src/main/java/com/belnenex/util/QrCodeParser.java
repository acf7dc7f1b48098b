/*
 * Turns scanned QR text into a map of connection fields for a device: IP address, port, serial,
 * device name, pin code and Wi-Fi credentials. parseQrCode strips the scheme and looks for an IP
 * either before the first ':' or between '?' and ':'. Without an IP it stops early; with one it
 * reads the other fields through parseQuery. key_qr_type starts at 0, becomes 1 for a bare IP or
 * IP with a four-character port, 2 when a pin code key is present, and 3 when a Wi-Fi name and
 * password are both present.
 */
package com.belnenex.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class QrCodeParser {

    public static Map<String, Object> parseQrCode(String content, Context context) {
        Map<String, Object> map = new HashMap<>();
        map.put("key_qr_type", 0);
        String tempStr = content.replace("http://", "").replace("https://", "");
        //如果只是一个IP地址，则直接返回IP地址
        if (WifiUtils.isValidIp(tempStr)) {
            map.put("key_qr_type", 1);
            map.put("key_qr_ip", tempStr);
            return map;
        }
        int indexOfColon = tempStr.indexOf(":");
        if (indexOfColon < 0) {
            return map;
        }
        String[] arr = tempStr.split(":");
        int indexOfQuestionMark = tempStr.indexOf("?");
        if (indexOfQuestionMark < 0 && WifiUtils.isValidIp(arr[0]) && arr.length > 1 && arr[1].length() == 4) {
            map.put("key_qr_ip", arr[0]);
            map.put("key_qr_type", 1);
            return map;
        }

        if (WifiUtils.isValidIp(arr[0])) {
            map.put("key_qr_ip", arr[0]);
        }
        // Also true when there is no '?' (index -1), in which case the substring is the whole text
        // before the first ':'.
        if (indexOfQuestionMark < indexOfColon) {
            String substring = tempStr.substring(indexOfQuestionMark + 1, indexOfColon);
            if (WifiUtils.isValidIp(substring)) {
                map.put("key_qr_ip", substring);
            }
        }
        if (!map.containsKey("key_qr_ip")) {
            return map;
        }
        Map<String, String> queryMap = new HashMap<>();
        try {
            // Only the part after '?' is the query. On failure, such as a broken %-escape, the
            // query map stays empty.
            queryMap = parseQuery(tempStr.substring(indexOfQuestionMark + 1));
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (queryMap.containsKey("sn")) {
            String sn = TextUtils.isEmpty(queryMap.get("sn")) ? "" : queryMap.get("sn");
            map.put("key_qr_sn", sn);
        }
        //解析设备名称
        if (queryMap.containsKey("devicename")) {
            String devicename =
                    TextUtils.isEmpty(queryMap.get("devicename")) ? "" : queryMap.get("devicename");
            map.put("key_qr_device_name", devicename);
        }
        //解析端口
        if (queryMap.containsKey("port")) {
            // A port key that is present but empty falls back to 8121. With no port key at all,
            // key_qr_port is left out.
            String port = TextUtils.isEmpty(queryMap.get("port")) ? "8121" : queryMap.get("port");
            map.put("key_qr_port", port);
        }
        String ssid = "";
        //解析 WIFI
        if (queryMap.containsKey("ssid")) {
            ssid = TextUtils.isEmpty(queryMap.get("ssid")) ? "" : queryMap.get("ssid");
            map.put("key_qr_wifi_ssid", ssid);
        }
        //解析投屏码
        if (queryMap.containsKey("pincode")) {
            String pincode =
                    TextUtils.isEmpty(queryMap.get("pincode")) ? "" : queryMap.get("pincode");
            // Any pincode key makes the type 2, even an empty one, while the preference flag is
            // written only for a non-empty pin.
            map.put("key_qr_type", 2);

            if (!TextUtils.isEmpty(pincode)) {
                context.getApplicationContext()
                        .getSharedPreferences("belnenex_preference_title", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("come_from_qr", true).apply();
            }
            map.put("key_qr_pin", pincode);
        }
        //解析WIFI 密码
        String psw = "";
        if (!TextUtils.isEmpty(queryMap.get("password"))) {
            psw = queryMap.get("password");
        }
        // wifi_password is used only when password is missing or empty.
        if (TextUtils.isEmpty(psw) && !TextUtils.isEmpty(queryMap.get("wifi_password"))) {
            psw = queryMap.get("wifi_password");
        }
        //如果二维码中同时包含了ip和wifi的信息
        if (!TextUtils.isEmpty(psw) && !TextUtils.isEmpty(ssid)) {
            // Overrides type 2 when the code also carries both a Wi-Fi name and a password.
            map.put("key_qr_type", 3);
        }
        // Always stored once an IP was found, as an empty string when neither password key has a
        // value.
        map.put("key_qr_wifi_psw", psw);
        return map;
    }


    public static Map<String, List<String>> parseMultiValueQuery(String content)
            throws UnsupportedEncodingException {
        // Keys keep their first-seen order, and each maps to all its non-empty values, e.g.
        // "a=1&a=2&b" gives {a=[1, 2], b=[]}. A pair without '=', or one starting with '=', is
        // used whole as an undecoded key.
        Map<String, List<String>> query_pairs = new LinkedHashMap<String, List<String>>();
        String[] pairs = content.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            String key =
                    idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
            if (!query_pairs.containsKey(key)) {
                query_pairs.put(key, new LinkedList<String>());
            }
            String value = idx > 0 && pair.length() > idx + 1 ?
                    URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : null;
            if (!TextUtils.isEmpty(value)) {
                query_pairs.get(key).add(value);
            }
        }
        return query_pairs;
    }

    public static Map<String, String> parseQuery(String content)
            throws UnsupportedEncodingException {
        // Pairs without '=' are skipped, and a repeated key keeps its last value. A bad %-escape
        // makes URLDecoder throw IllegalArgumentException.
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        String[] pairs = content.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            if (idx >= 0)
                query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
                        URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        // Only the keys are logged, values may hold passwords
        Log.e("BelneNex", "query_pairs" + query_pairs.keySet());
        return query_pairs;
    }

}
