/*
 * Callback with one notification, onReady, that takes no arguments.
 */
package com.belnenex.host;

public interface ReadyListener {
    void onReady();
}
