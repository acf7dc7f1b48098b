/* Stand-in for CameraX (not served): only the members zxing-lite calls. See ProcessCameraProvider. */
package androidx.camera.core;

public class TorchState {
    public static final int OFF = 0;
    public static final int ON = 1;
}
