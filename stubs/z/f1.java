// Stand-in for CameraX's SafeCloseImageReaderProxy: wraps the framework's ImageReader.
package z;

import android.media.ImageReader;

public final class f1 {
    public final ImageReader reader;

    public f1(ImageReader reader) {
        this.reader = reader;
    }

    public void close() {
        reader.close();
    }
}
