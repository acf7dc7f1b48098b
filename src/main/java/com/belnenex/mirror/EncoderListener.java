package com.belnenex.mirror;

/**
 * Told how the mirror stream stands: 0 = connected, 1 = cut off by the user, any other value =
 * failed (the service retries).
 */
public interface EncoderListener {
    void onStatusChanged(int statusCode);
}
