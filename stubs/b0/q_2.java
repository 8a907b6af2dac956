// Stand-in for CameraX's CameraCaptureResult: the members CaptureHelper implements.
package b0;

import android.hardware.camera2.CaptureResult;

public interface q_2 {
    h2_2 getTagBundle();

    void populateExifData(c0.k_2 builder);

    long getTimestamp();

    n_2 getAfState();

    p_2 getAeState();

    CaptureResult getCaptureResult();

    o_2 getAwbState();
}
