package com.belnenex.host;

/**
 * The outcome of opening the host link: connected, or the reason it failed.
 */
public interface HostListener {
    void onConnected();

    void onError(String reason);
}
