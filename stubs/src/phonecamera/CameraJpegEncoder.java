package phonecamera;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Stand-in for the phone's native JPEG encoder of camera frames, not Android's own: Robolectric
 * runs no native code, so YuvImage.compressToJpeg is done here. The NV21 frame's pixels in the
 * rectangle are turned into colours (BT.601) and compressed by Bitmap.compress. Used as a
 * Robolectric shadow: {@code @Config(shadows = CameraJpegEncoder.class)}.
 */
@Implements(YuvImage.class)
public class CameraJpegEncoder {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        if (image.getYuvFormat() != ImageFormat.NV21) {
            return false;
        }
        byte[] yuv = image.getYuvData();
        int width = image.getWidth();
        int frameSize = width * image.getHeight();
        int[] colors = new int[rect.width() * rect.height()];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int luma = (yuv[y * width + x] & 0xFF) - 16;
                int chroma = frameSize + (y / 2) * width + (x & ~1);
                int v = (yuv[chroma] & 0xFF) - 128;
                int u = (yuv[chroma + 1] & 0xFF) - 128;
                int r = clamp(1.164 * luma + 1.596 * v);
                int g = clamp(1.164 * luma - 0.813 * v - 0.391 * u);
                int b = clamp(1.164 * luma + 2.018 * u);
                colors[(y - rect.top) * rect.width() + x - rect.left] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(colors, rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
