package jp.co.norlanix.anywherecastapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeImageReader;

/**
 * The screen mirror that a phone's compositor gives a capture surface, for Robolectric, which
 * draws nothing into an ImageReader: the host posts the top window to the reader that the app
 * handed to a virtual display, and each image acquired then holds those pixels.
 */
@Implements(value = ImageReader.class, minSdk = 28, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class MirrorImageReader extends ShadowNativeImageReader {

    /** The reader whose surface the app asked for last, and what the host last drew for it. */
    static volatile ImageReader capture;
    private static volatile Bitmap screen;

    @RealObject private ImageReader reader;

    @Implementation
    protected Surface getSurface() {
        capture = reader;
        return super.getSurface();
    }

    /** Without this, acquireLatestImage loops for ever, as every acquire succeeds here. */
    @Implementation
    protected Image acquireLatestImage() {
        Image image = reader.acquireNextImage();
        Bitmap shown = screen;
        if (shown != null) {
            Image.Plane plane = image.getPlanes()[0];
            Bitmap rows = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(), Bitmap.Config.ARGB_8888);
            new Canvas(rows).drawBitmap(shown, 0, 0, null);
            rows.copyPixelsToBuffer(plane.getBuffer());
            plane.getBuffer().rewind();
        }
        return image;
    }

    /** Posts one frame, the given window scaled to the reader's size, and so fires its listener. */
    static void post(Bitmap window) {
        ImageReader target = capture;
        screen = Bitmap.createScaledBitmap(window, target.getWidth(), target.getHeight(), true);
        Surface surface = target.getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }
}
