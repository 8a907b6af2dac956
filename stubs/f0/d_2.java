// Stand-in for the surface-release callback: frees the surface and its texture once the camera is done.
package f0;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.function.Consumer;

public final class d_2 implements Consumer<Object> {
    private final Surface surface;
    private final SurfaceTexture texture;

    public d_2(Surface surface, int mode, SurfaceTexture texture) {
        this.surface = surface;
        this.texture = texture;
    }

    @Override
    public void accept(Object result) {
        surface.release();
        texture.release();
    }
}
