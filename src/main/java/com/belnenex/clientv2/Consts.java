package com.belnenex.clientv2;

public class Consts {
    /** The primary external storage, the phone's internal storage as its user sees it. */
    public static final String SDCARD_PATH = GlobalState.externalDir;
}
