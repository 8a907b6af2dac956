// Stand-in for CameraX's ImageProcessingUtil.convertYUVToRGB: hands back an RGBA image of the output
// reader's size (the size after rotation) over the given buffer; libyuv, which fills in the
// pixels, is not here, so the pixels stay as the buffer holds them.
package androidx.camera.core;

import android.graphics.PixelFormat;

import java.nio.ByteBuffer;

import z.f1;
import z.s0_2;

public final class ImageProcessingUtil {
    public static s0_2 convertYUVToRGB(s0_2 image, f1 output, ByteBuffer rgbBuffer, int rotationDegrees, boolean onePixelShift) {
        return new s0_2(PixelFormat.RGBA_8888, output.reader.getWidth(), output.reader.getHeight(), image.getImageInfo(), rgbBuffer);
    }
}
