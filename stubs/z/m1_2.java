// Stand-in for CameraX's SurfaceRequest: the size wanted (resolution) and the surface handed back with its
// executor and the callback run once the camera is done with it.
package z;

import android.util.Size;
import android.view.Surface;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

public final class m1_2 {
    public final Size resolution;
    public Surface surface;
    private Executor executor;
    private Consumer<Object> onDone;

    public m1_2(Size size) {
        resolution = size;
    }

    public void provideSurface(Surface surface, Executor executor, Consumer<Object> onDone) {
        this.surface = surface;
        this.executor = executor;
        this.onDone = onDone;
    }

    /** The camera is done with the surface: the provider's callback runs on its executor. */
    public void finish() {
        executor.execute(() -> onDone.accept(null));
    }
}
