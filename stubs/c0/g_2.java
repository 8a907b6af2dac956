// Stand-in for CameraX's Exif: a() is the rotation that the Exif orientation records.
package c0;

import android.media.ExifInterface;

public final class g_2 {
    private final x1.g_2 exif;

    public g_2(x1.g_2 exif) {
        this.exif = exif;
    }

    public int a() {
        switch (exif.d(ExifInterface.ORIENTATION_UNDEFINED, ExifInterface.TAG_ORIENTATION)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return 270;
            default:
                return 0;
        }
    }
}
