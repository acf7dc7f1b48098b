package phonescreen;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the phone's display compositor, not Android's own: Robolectric draws no pixels, so
 * what the screen shows is the picture given to show(). Every screen-capture surface (an
 * ImageReader's surface, which a projection's virtual display draws into) then gets a new image
 * whose pixels are that picture. Used as Robolectric shadows:
 * {@code @Config(shadows = {ScreenCompositor.class, ScreenCompositor.CapturedImage.class})}.
 */
@Implements(ImageReader.class)
public class ScreenCompositor extends ShadowImageReader {
    private static final Set<Surface> surfaces = new CopyOnWriteArraySet<>();
    private static Bitmap picture;
    private Surface surface;
    private volatile boolean closed;

    @Implementation
    @Override
    protected Surface nativeGetSurface() {
        surface = super.nativeGetSurface();
        surfaces.add(surface);
        return surface;
    }

    @Implementation
    @Override
    protected void close() {
        closed = true;
        surfaces.remove(surface);
        super.close();
    }

    /** As on a phone, a frame that reaches a closed reader's listener finds no image there. */
    @Implementation(minSdk = 34, methodName = "nativeImageSetup")
    @Override
    protected int nativeImageSetupFromU(Image image) {
        return closed ? 1 /* ImageReader.ACQUIRE_NO_BUFS */ : super.nativeImageSetupFromU(image);
    }

    /** The screen now shows this picture: each capture surface receives a frame of it. */
    public static void show(Bitmap screen) {
        picture = screen;
        for (Surface target : surfaces) {
            target.unlockCanvasAndPost(target.lockCanvas(null));
        }
    }

    /** A captured image: its one RGBA plane holds the picture at the image's size. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class CapturedImage extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            int width = getWidth();
            Bitmap frame = Bitmap.createScaledBitmap(picture, width, getHeight(), false);
            ByteBuffer pixels = ByteBuffer.allocate(frame.getByteCount());
            frame.copyPixelsToBuffer(pixels);
            pixels.rewind();
            return new Image.Plane[]{new Image.Plane() {
                @Override
                public int getRowStride() {
                    return width * 4;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return pixels;
                }
            }};
        }
    }
}
