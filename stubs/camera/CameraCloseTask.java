// Stand-in for CameraX's posted close-and-reopen task: the controller it acts on.
package camera;

public final class CameraCloseTask {
    public final CameraController controller;

    public CameraCloseTask(CameraController controller) {
        this.controller = controller;
    }
}
