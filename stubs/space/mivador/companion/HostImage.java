/*
 * Stand-in for ImageReader's native side, as Robolectric shadows: HostImage keeps Robolectric's
 * Java ImageReader (ShadowImageReader) in both graphics modes, since its native-graphics reader
 * stops at SDK 34 and loops forever in acquireLatestImage on 35; Planes gives each image the one
 * RGBA_8888 plane that Robolectric leaves empty, holding the frame Host mirrored into the reader's
 * surface. The bytes are what Bitmap.copyPixelsToBuffer writes through the plane's native-order
 * view, so the app's copyPixelsFromBuffer gets the exact picture back: a phone's RGBA bytes under
 * native graphics, BGRA under legacy graphics, whose bitmap reads ARGB ints. Robolectric needs the
 * classes public; src/test/resources/robolectric.properties names both for every test and the
 * start.
 */
package space.mivador.companion;

import android.graphics.Bitmap;
import android.media.ImageReader;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(ImageReader.class)
public final class HostImage extends ShadowImageReader {

    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static final class Planes extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject private Object image;

        @Implementation
        protected Object nativeCreatePlanes(int count, int format, long usage) throws ClassNotFoundException {
            ImageReader reader = ReflectionHelpers.getField(image, "this$0");
            Bitmap frame = Host.frame(reader.getSurface());
            if (frame == null) return null;
            ByteBuffer pixels = ByteBuffer.allocateDirect(frame.getByteCount()).order(ByteOrder.nativeOrder());
            frame.copyPixelsToBuffer(pixels);
            pixels.rewind();
            Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane", false, image.getClass().getClassLoader());
            Object planes = Array.newInstance(plane, 1);
            Array.set(planes, 0, ReflectionHelpers.callConstructor(plane,
                    ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, frame.getRowBytes()),
                    ClassParameter.from(int.class, 4),
                    ClassParameter.from(ByteBuffer.class, pixels)));
            return planes;
        }
    }
}
