// Stand-in for CameraX's ProcessingNode input packet: the capture request and the image.
package a0;

import android.graphics.Matrix;
import android.graphics.Rect;

import z.s0_2;

public final class d_2 {
    public final Request processingRequest;
    public final s0_2 imageProxy;

    public d_2(Request processingRequest, s0_2 imageProxy) {
        this.processingRequest = processingRequest;
        this.imageProxy = imageProxy;
    }

    /** Stand-in for the ProcessingRequest: crop, target rotation and sensor-to-buffer transform. */
    public static final class Request {
        public final Rect cropRect;
        public final int rotationDegrees;
        public final Matrix sensorToBufferTransform;

        public Request(Rect cropRect, int rotationDegrees, Matrix sensorToBufferTransform) {
            this.cropRect = cropRect;
            this.rotationDegrees = rotationDegrees;
            this.sensorToBufferTransform = sensorToBufferTransform;
        }
    }
}
