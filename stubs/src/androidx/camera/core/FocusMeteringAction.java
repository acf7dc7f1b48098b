/* Stand-in for CameraX (not served): only the members zxing-lite calls. See ProcessCameraProvider. */
package androidx.camera.core;

/** The stand-in camera has a fixed focus, so an action carries nothing. */
public class FocusMeteringAction {
    public static class Builder {
        public Builder(MeteringPoint point) {
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction();
        }
    }
}
