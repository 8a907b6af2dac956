// Stand-in for CameraX's CameraControlInternal: the members CaptureHelper implements.
package b0;

import android.graphics.Rect;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;

public interface w_2 {
    ListenableFuture<?> d(int captureMode, int flashType);

    l0_2 f();

    ListenableFuture<?> g(z.w_2 action);

    void h();

    void i(x1_2 builder);

    void j(l0_2 config);

    Rect m();

    void n(z.n0_2 info);

    void o(int flashMode);

    int p();

    ListenableFuture<?> r(ArrayList<?> requests, int captureMode, int flashType);

    ListenableFuture<?> t(boolean enabled);
}
