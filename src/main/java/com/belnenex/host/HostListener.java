package com.belnenex.host;

/**
 * Two callbacks: one without arguments, one carrying a message string.
 */
public interface HostListener {
    void onConnected();

    void onMessage(String message);
}
