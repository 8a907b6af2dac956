// Stand-in for CameraX's Preview.SurfaceProvider.
package z;

public interface a1_2 {
    void onSurfaceRequested(m1_2 request);
}
