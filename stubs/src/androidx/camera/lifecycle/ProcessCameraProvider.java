/*
 * Stand-in for CameraX (not served), with only the members zxing-lite calls. The camera it binds
 * films a picture given to setPicture: while bound, each ImageAnalysis gets that picture about
 * ten times a second as a YUV_420_888 frame (its Y plane), one frame at a time.
 */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.TorchState;
import androidx.camera.core.UseCase;
import androidx.camera.core.ZoomState;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private static volatile BufferedImage picture;
    private volatile Thread filming;

    /** What the camera sees from now on; null for nothing. */
    public static void setPicture(BufferedImage seen) {
        picture = seen;
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new Done<>(INSTANCE);
    }

    /**
     * Unlike CameraX, which adds use cases to those already bound, this stub first unbinds
     * everything and ignores the selector.
     */
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        unbindAll();
        Thread thread = new Thread(() -> {
            while (filming == Thread.currentThread()
                    && owner.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
                BufferedImage seen = picture;
                if (seen != null) {
                    for (UseCase useCase : useCases) {
                        if (useCase instanceof ImageAnalysis) {
                            Frame frame = new Frame(seen);
                            if (((ImageAnalysis) useCase).deliver(frame)) {
                                // CameraX delivers no further frame until the previous one is
                                // closed; this stub moves on after two seconds even if the frame
                                // stays open.
                                frame.awaitClose();
                            }
                        }
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "camera-stand-in");
        thread.setDaemon(true);
        filming = thread;
        thread.start();
        return new StandInCamera();
    }

    public void unbindAll() {
        filming = null;
    }

    /** A frame of the picture: its luminance as the Y plane. */
    private static final class Frame implements ImageProxy {
        private final int width;
        private final int height;
        private final ByteBuffer luminance;
        private boolean closed;

        Frame(BufferedImage image) {
            width = image.getWidth();
            height = image.getHeight();
            byte[] y = new byte[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int rgb = image.getRGB(col, row);
                    y[row * width + col] = (byte) ((((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587
                            + (rgb & 0xff) * 114) / 1000);
                }
            }
            luminance = ByteBuffer.wrap(y);
        }

        @Override
        public synchronized void close() {
            closed = true;
            notifyAll();
        }

        synchronized void awaitClose() {
            long end = System.currentTimeMillis() + 2000;
            while (!closed && System.currentTimeMillis() < end) {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        @Override
        public int getFormat() {
            return 35; // ImageFormat.YUV_420_888
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public PlaneProxy[] getPlanes() {
            // Only the Y plane is given, while a real YUV_420_888 image has three planes.
            return new PlaneProxy[] {() -> luminance.duplicate()};
        }
    }

    /** One fixed-focus camera with a torch and 1x to 4x zoom. */
    private static final class StandInCamera implements Camera, CameraControl, CameraInfo, ZoomState {
        private final MutableLiveData<Integer> torch = new MutableLiveData<>(TorchState.OFF);
        private final MutableLiveData<ZoomState> zoom = new MutableLiveData<>(this);
        private float ratio = 1f;

        @Override
        public CameraControl getCameraControl() {
            return this;
        }

        @Override
        public CameraInfo getCameraInfo() {
            return this;
        }

        @Override
        public ListenableFuture<Void> enableTorch(boolean on) {
            torch.postValue(on ? TorchState.ON : TorchState.OFF);
            return new Done<>(null);
        }

        @Override
        public ListenableFuture<Void> setLinearZoom(float linearZoom) {
            // CameraX fails the future for a value outside 0 to 1; this stub clamps it instead.
            return setZoomRatio(1f + 3f * Math.max(0f, Math.min(1f, linearZoom)));
        }

        @Override
        public ListenableFuture<Void> setZoomRatio(float zoomRatio) {
            // CameraX fails the future for a ratio outside the camera's range; this stub clamps to
            // 1x to 4x.
            ratio = Math.max(1f, Math.min(4f, zoomRatio));
            zoom.postValue(this);
            return new Done<>(null);
        }

        @Override
        public ListenableFuture<Void> startFocusAndMetering(FocusMeteringAction action) {
            // Focus and metering do nothing here, and the future completes at once.
            return new Done<>(null);
        }

        @Override
        public LiveData<ZoomState> getZoomState() {
            return zoom;
        }

        @Override
        public LiveData<Integer> getTorchState() {
            return torch;
        }

        @Override
        public boolean hasFlashUnit() {
            // Always true here, whatever device the test imitates.
            return true;
        }

        @Override
        public float getZoomRatio() {
            return ratio;
        }

        @Override
        public float getMaxZoomRatio() {
            return 4f;
        }

        @Override
        public float getMinZoomRatio() {
            return 1f;
        }

        @Override
        public float getLinearZoom() {
            return (ratio - 1f) / 3f;
        }
    }

    /** A future that is already done. */
    private static final class Done<V> implements ListenableFuture<V> {
        private final V value;

        Done(V value) {
            this.value = value;
        }

        @Override
        public void addListener(Runnable listener, Executor executor) {
            executor.execute(listener);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public V get() {
            return value;
        }

        @Override
        public V get(long timeout, TimeUnit unit) {
            return value;
        }
    }
}
