package com.belnenex.clientv2;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/** The MIME type of a file from its extension; any type when the extension is unknown. */
public class MimeTypes {
    public static String getMimeType(String path) {
        int dot = path.lastIndexOf('.');
        String type = null;
        if (dot >= 0 && dot > path.lastIndexOf('/')) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.ROOT));
        }
        return type == null ? "*/*" : type;
    }
}
