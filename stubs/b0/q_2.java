// Stand-in for CameraX's CameraCaptureResult: the members CaptureHelper implements.
package b0;

import android.hardware.camera2.CaptureResult;

public interface q_2 {
    h2_2 b();

    void c(c0.k_2 builder);

    long e();

    n_2 k();

    p_2 l();

    CaptureResult q();

    o_2 s();
}
