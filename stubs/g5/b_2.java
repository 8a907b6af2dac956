// Stand-in for CameraX's ImageUtil: bitmaps from RGBA and JPEG images (through the framework), and
// the JPEG format check.
package g5;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;

import java.nio.ByteBuffer;

import z.s0_2;

public final class b_2 {
    public static Bitmap createBitmapFromImageProxy(s0_2 image) {
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        buffer.rewind();
        if (image.getFormat() == PixelFormat.RGBA_8888) {
            Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
            // Copies the buffer as tightly packed rows and ignores the plane's row stride, unlike
            // CameraX, which copies row by row using that stride.
            bitmap.copyPixelsFromBuffer(buffer);
            return bitmap;
        }
        if (image.getFormat() == ImageFormat.JPEG) {
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        throw new UnsupportedOperationException("Incorrect image format of the input image proxy: " + image.getFormat());
    }

    public static boolean isJpegFormat(int format) {
        return format == ImageFormat.JPEG;
    }
}
