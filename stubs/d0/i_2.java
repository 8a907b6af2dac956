// Stand-in for CameraX's isolated image reader (handed on to the framework's ImageReader).
package d0;

import android.media.ImageReader;

public final class i_2 {
    public static ImageReader createIsolatedReader(int width, int height, int format, int maxImages) {
        return ImageReader.newInstance(width, height, format, maxImages);
    }
}
