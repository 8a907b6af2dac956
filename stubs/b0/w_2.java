// Stand-in for CameraX's CameraControlInternal: the members CaptureHelper implements.
package b0;

import android.graphics.Rect;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;

public interface w_2 {
    ListenableFuture<?> getCameraCapturePipelineAsync(int captureMode, int flashType);

    l0_2 getInteropConfig();

    ListenableFuture<?> startFocusAndMetering(z.w_2 action);

    void clearInteropConfig();

    void addZslConfig(x1_2 builder);

    void addInteropConfig(l0_2 config);

    Rect getSensorRect();

    void n(z.n0_2 info);

    void setFlashMode(int flashMode);

    int getFlashMode();

    ListenableFuture<?> submitStillCaptureRequests(ArrayList<?> requests, int captureMode, int flashType);

    ListenableFuture<?> enableTorch(boolean enabled);
}
