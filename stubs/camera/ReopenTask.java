// Stand-in for CameraX's scheduled camera reopen: cancelled or not, and its reopener.
package camera;

public final class ReopenTask {
    public final Reopener reopener;
    public boolean cancelled;

    public ReopenTask(Reopener reopener) {
        this.reopener = reopener;
    }

    /** Stand-in for the reopen monitor: its controller and whether a force open is allowed. */
    public static final class Reopener {
        public final CameraController controller;
        public boolean forceOpen;

        public Reopener(CameraController controller) {
            this.controller = controller;
        }

        public boolean canForceOpen() {
            return forceOpen;
        }
    }
}
