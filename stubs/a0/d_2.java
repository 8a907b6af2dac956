// Stand-in for CameraX's ProcessingNode input packet: the capture request (a) and the image (b).
package a0;

import android.graphics.Matrix;
import android.graphics.Rect;

import z.s0_2;

public final class d_2 {
    public final Request a;
    public final s0_2 b;

    public d_2(Request request, s0_2 image) {
        this.a = request;
        this.b = image;
    }

    /** Stand-in for the ProcessingRequest: crop (c), target rotation (d), sensor-to-buffer transform (f). */
    public static final class Request {
        public final Rect c;
        public final int d;
        public final Matrix f;

        public Request(Rect cropRect, int rotationDegrees, Matrix sensorToBufferTransform) {
            c = cropRect;
            d = rotationDegrees;
            f = sensorToBufferTransform;
        }
    }
}
