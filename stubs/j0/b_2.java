// Stand-in for CameraX's image-processing Packet: data, Exif, format, size, crop, rotation,
// sensor-to-buffer transform and capture result.
package j0;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Size;

public final class b_2 {
    public final Object data;
    public final c0.g_2 exif;
    public final int format;
    public final Size size;
    public final Rect cropRect;
    public final int rotationDegrees;
    public final Matrix sensorToBufferTransform;
    public final b0.q_2 cameraCaptureResult;

    /**
     * Accepts null for every part without a check, unlike CameraX's Packet, which rejects null in
     * every part except Exif.
     */
    public b_2(Object data, c0.g_2 exif, int format, Size size, Rect cropRect, int rotationDegrees,
            Matrix sensorToBufferTransform, b0.q_2 cameraCaptureResult) {
        this.data = data;
        this.exif = exif;
        this.format = format;
        this.size = size;
        this.cropRect = cropRect;
        this.rotationDegrees = rotationDegrees;
        this.sensorToBufferTransform = sensorToBufferTransform;
        this.cameraCaptureResult = cameraCaptureResult;
    }
}
