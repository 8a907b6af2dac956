// Stand-in for androidx.exifinterface's ExifInterface: hands on to the framework's.
package x1;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public final class g_2 {
    private final ExifInterface exif;

    public g_2(String path) throws IOException {
        exif = new ExifInterface(path);
    }

    public g_2(InputStream input) throws IOException {
        exif = new ExifInterface(input);
    }

    /** The integer value of the tag, or the default where it is missing. */
    public int d(int defaultValue, String tag) {
        return exif.getAttributeInt(tag, defaultValue);
    }
}
