package com.belnenex.mirrorhd.init;

import android.content.Context;

/**
 * Holds the application context for the mirror classes; the Application calls init once.
 */
public class MirrorInitializer {
    private static final MirrorInitializer instance = new MirrorInitializer();
    private Context context;

    public static MirrorInitializer getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
