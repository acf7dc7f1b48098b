/*
 * Extracts the JPEG bytes from an image's first plane and drops any bytes that come before a
 * usable JPEG stream. jpegImageToJpegByteArray copies the whole buffer and asks canParseSosMarker
 * whether the marker-segment chain starting at offset 2 reaches a start-of-scan marker. If it does,
 * the copy starts at 0. If not, findSecondFfd8Position finds a later start-of-image marker and the
 * copy starts there. load gives package callers the brand and device check in
 * isSamsungProblematicDevice.
 */
package androidx.camera.core.internal.compat.quirk;

import android.os.Build;

import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import androidx.camera.core.impl.Quirk;

public final class IncorrectJpegMetadataQuirk implements Quirk {
    /**
     * Holds upper-case device names; isSamsungProblematicDevice upper-cases Build.DEVICE with
     * Locale.US before looking it up here.
     */
    private static final Set<String> SAMSUNG_DEVICES = new HashSet(Arrays.asList("A24"));

    // Walks the JPEG marker segments and reports whether a start-of-scan marker is reached.
    private boolean canParseSosMarker(byte[] bytes) {
        int offset = 2;
        while (true) {
            // Each step needs four bytes (two marker bytes and a two-byte length), so a chain that
            // runs past the array ends with false.
            int end = offset + 4;
            if (end <= bytes.length) {
                byte marker = bytes[offset];
                if (marker == -1) {
                    if (marker == -1 && bytes[offset + 1] == -38) {
                        return true;
                    }
                    // The segment length is big-endian and counts its own two bytes but not the
                    // marker, hence the extra 2; a length of 0x0010 advances the offset by 18.
                    offset += ((bytes[offset + 3] & 255) | ((bytes[offset + 2] & 255) << 8)) + 2;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    // Returns the offset of the next start-of-image marker, or -1 if there is none.
    private int findSecondFfd8Position(byte[] bytes) {
        for (int offset = 2; offset + 1 < bytes.length; offset++) {
            if (bytes[offset] == -1 && bytes[offset + 1] == -40) {
                return offset;
            }
        }
        return -1;
    }

    private static boolean isSamsungProblematicDevice() {
        return "Samsung".equalsIgnoreCase(Build.BRAND) && SAMSUNG_DEVICES.contains(Build.DEVICE.toUpperCase(Locale.US));
    }

    static boolean load() {
        return isSamsungProblematicDevice();
    }

    public byte[] jpegImageToJpegByteArray(ImageProxy image) {
        ImageProxy.PlaneProxy plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        // The array is sized to the buffer's capacity, and rewind makes the read start at position
        // 0 whatever the buffer's current position is.
        byte[] bytes = new byte[buffer.capacity()];
        buffer.rewind();
        buffer.get(bytes);
        int start = canParseSosMarker(bytes) ? 0 : findSecondFfd8Position(bytes);
        // When no start-of-image marker is found, the full copy is returned unchanged; otherwise
        // the copy ends at the buffer's limit rather than its capacity.
        return start == -1 ? bytes : Arrays.copyOfRange(bytes, start, buffer.limit());
    }
}
