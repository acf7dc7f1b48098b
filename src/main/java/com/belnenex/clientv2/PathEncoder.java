package com.belnenex.clientv2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Makes a path safe to send as one space-separated field of a command: UTF-8 URL encoding, which
 * the host reverses with URL decoding.
 */
public class PathEncoder {
    public static String encode(String path) {
        try {
            return URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return path;
        }
    }
}
