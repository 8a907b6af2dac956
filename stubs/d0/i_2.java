// Stand-in for androidx.core's Preconditions and CameraX's isolated image reader (handed on to the
// framework's ImageReader).
package d0;

import android.media.ImageReader;

public final class i_2 {
    public static void e(String message, boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    public static int h(int value) {
        if (value < 0) {
            throw new IllegalArgumentException();
        }
        return value;
    }

    public static Object i(Object reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }

    public static ImageReader n(int width, int height, int format, int maxImages) {
        return ImageReader.newInstance(width, height, format, maxImages);
    }
}
