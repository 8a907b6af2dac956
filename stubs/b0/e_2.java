// Stand-in for CameraX's CameraCaptureResult.populateExifData default: a capture result without
// metadata adds nothing.
package b0;

public final class e_2 {
    public static void populateExifData(q_2 result, c0.k_2 builder) {
    }
}
