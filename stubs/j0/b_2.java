// Stand-in for CameraX's image-processing Packet: data, Exif, format, size, crop, rotation,
// sensor-to-buffer transform and capture result.
package j0;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Size;

public final class b_2 {
    public final Object a;
    public final c0.g_2 b;
    public final int c;
    public final Size d;
    public final Rect e;
    public final int f;
    public final Matrix g;
    public final b0.q_2 h;

    public b_2(Object data, c0.g_2 exif, int format, Size size, Rect cropRect, int rotationDegrees,
            Matrix sensorToBufferTransform, b0.q_2 cameraCaptureResult) {
        a = data;
        b = exif;
        c = format;
        d = size;
        e = cropRect;
        f = rotationDegrees;
        g = sensorToBufferTransform;
        h = cameraCaptureResult;
    }
}
