// Stand-in for CameraX's posted resume task: the controller it acts on.
package camera;

public final class CameraResumeTask {
    public final CameraController controller;

    public CameraResumeTask(CameraController controller) {
        this.controller = controller;
    }
}
