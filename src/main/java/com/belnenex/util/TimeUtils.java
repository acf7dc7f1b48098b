package com.belnenex.util;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class TimeUtils {
    private static long lastCallTime; //上次被调用的时间点

    public static String formatDuration(long ms) {
        if(ms < 0) {
            return "00:00";
        }
        SimpleDateFormat dateFormat;
        if (ms >= 60*60*1000) {  //有多余一小时，时分秒
            // The hours are counted here and go in as literal digits, so a day or more stays in
            // full: 90000000 gives "25:00:00".
            dateFormat = new SimpleDateFormat(ms / (60*60*1000) + ":mm:ss");
        } else {
            dateFormat = new SimpleDateFormat("m:ss");
        }
        // GMT keeps the local offset out, so the millis read as a duration: 65000 gives "1:05",
        // 3725000 gives "1:02:05".
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(ms);
    }


    //判断是否每次点击的时间间隔太短
    public static boolean isThrottled() {
        long currTime = System.currentTimeMillis();
        long delta = currTime - lastCallTime;
        if (0 < delta && delta < 360) {
            return true;
        }
        lastCallTime = currTime;
        return false;
    }

}
