// Stand-in for CameraX's SurfaceRequest: the size wanted (b) and the surface handed back with its
// executor and the callback run once the camera is done with it.
package z;

import android.util.Size;
import android.view.Surface;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

public final class m1_2 {
    public final Size b;
    public Surface surface;
    private Executor executor;
    private Consumer<Object> onDone;

    public m1_2(Size size) {
        b = size;
    }

    public void a(Surface surface, Executor executor, Consumer<Object> onDone) {
        this.surface = surface;
        this.executor = executor;
        this.onDone = onDone;
    }

    /** The camera is done with the surface: the provider's callback runs on its executor. */
    public void finish() {
        executor.execute(() -> onDone.accept(null));
    }
}
