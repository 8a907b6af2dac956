// Stand-in for a CameraX capture session that is told it was closed.
package camera;

public interface CaptureSessionState {
    void notifyClosed(CaptureSessionState session);
}
