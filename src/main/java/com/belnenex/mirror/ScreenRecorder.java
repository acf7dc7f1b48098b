/*
 * Captures the screen through the shared MediaProjection and streams it one frame per image. start
 * builds a handler thread, an ImageReader and a mirroring virtual display that renders into it,
 * then connects the TcpClient and sends the header as a task on that thread; onImageAvailable also
 * runs there. stop tears everything down under the object's lock, and fail drops a client only
 * while it is still the current one.
 */
package com.belnenex.mirror;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Pictures of the projected screen to the TV: the projection's virtual display draws into an
 * ImageReader, and each new image goes out as a JPEG frame on its own connection to the
 * MirrorSession port, after the line "video". A frame is a 4-byte length, then PresentationTime's
 * 8 bytes and the JPEG. Reports 2 when the connection or a send fails.
 */
public class ScreenRecorder implements ImageReader.OnImageAvailableListener {
    private final Context context;
    private EncoderListener listener;
    private HandlerThread thread;
    private ImageReader reader;
    private VirtualDisplay display;
    private TcpClient client;
    /**
     * Elapsed-realtime mark taken at start; each frame's time counts from it.
     */
    private long startTime;

    public ScreenRecorder(Context context) {
        this.context = context;
    }

    public void setListener(EncoderListener listener) {
        this.listener = listener;
    }

    public synchronized void start(String host) {
        MediaProjection projection = ProjectionHolder.getInstance().getProjection();
        // Without a granted projection nothing starts and no status is reported.
        if (projection == null) {
            return;
        }
        thread = new HandlerThread("screen-recorder");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Sized to the screen in pixels; RGBA_8888 lets the plane copy straight into an ARGB_8888
        // bitmap, and at most 2 images are held.
        reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(this, handler);
        display = projection.createVirtualDisplay("mirror", metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
        client = new TcpClient(host, MirrorSession.PORT);
        startTime = SystemClock.elapsedRealtime();
        // Kept in a local so the posted task fails this client, not whichever one the field holds
        // after a stop and restart.
        TcpClient stream = client;
        handler.post(() -> {
            byte[] hello = "video\r\n\r\n".getBytes(StandardCharsets.UTF_8);
            if (!stream.connect() || !stream.send(hello, hello.length)) {
                fail(stream);
            }
        });
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        TcpClient stream = client;
        // acquireLatestImage drops older queued images, so a slow send skips frames instead of
        // falling behind.
        Image image = imageReader.acquireLatestImage();
        if (image == null) {
            return;
        }
        // After stop or a failure the image is still closed so the reader can reuse its buffer.
        if (stream == null) {
            image.close();
            return;
        }
        Image.Plane plane = image.getPlanes()[0];
        int width = image.getWidth();
        int height = image.getHeight();
        // Rows can be padded, so the bitmap is rowStride / pixelStride pixels wide; e.g. a row
        // stride of 4352 bytes at 4 bytes per pixel gives 1088 pixels, cropped below to a width of
        // 1080.
        Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
        padded.copyPixelsFromBuffer(plane.getBuffer());
        // The pixels are already copied, so the image goes back to the reader before compressing.
        image.close();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap screen = Bitmap.createBitmap(padded, 0, 0, width, height);
        screen.compress(Bitmap.CompressFormat.JPEG, 70, jpeg);
        screen.recycle();
        padded.recycle();
        // Bytes 0 to 3 hold the big-endian length, 4 to 11 the time and 12 onward the JPEG; the
        // length counts time plus JPEG, so a 5000-byte JPEG gives 5008 in a 5012-byte frame.
        ByteBuffer frame = ByteBuffer.allocate(12 + jpeg.size());
        frame.putInt(0, 8 + jpeg.size());
        PresentationTime.fromMillis(SystemClock.elapsedRealtime() - startTime).writeTo(frame, 4);
        System.arraycopy(jpeg.toByteArray(), 0, frame.array(), 12, jpeg.size());
        if (!stream.send(frame.array(), frame.capacity())) {
            fail(stream);
        }
    }

    /** Reports only a failure of the current stream, not of one that stop already closed. */
    private void fail(TcpClient stream) {
        // The check and clear share the lock that start and stop hold; closing and reporting run
        // outside it.
        synchronized (this) {
            if (client != stream) {
                return;
            }
            client = null;
        }
        stream.close();
        if (listener != null) {
            listener.onStatusChanged(2);
        }
    }

    /** Safe before start and when already stopped. */
    public synchronized void stop() {
        // The display is released before the reader whose surface it draws into.
        if (display != null) {
            display.release();
            display = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
        if (thread != null) {
            thread.quitSafely();
            thread = null;
        }
        // Clearing the client makes a later fail for it return early, so a stop reports no status.
        if (client != null) {
            client.close();
            client = null;
        }
    }
}
