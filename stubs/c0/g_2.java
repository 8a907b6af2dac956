// Stand-in for CameraX's Exif: getRotation() is the rotation that the Exif orientation records.
package c0;

import androidx.exifinterface.media.ExifInterface;

public final class g_2 {
    private final ExifInterface exif;

    public g_2(ExifInterface exif) {
        this.exif = exif;
    }

    public int getRotation() {
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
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
