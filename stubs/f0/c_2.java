// Stand-in for CameraX's CameraCaptureResultImageInfo: the capture result behind the image.
package f0;

public final class c_2 {
    public final b0.q_2 cameraCaptureResult;

    public c_2(b0.q_2 result) {
        this.cameraCaptureResult = result;
    }
}
