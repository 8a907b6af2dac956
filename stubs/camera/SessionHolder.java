// Stand-in for a CameraX session holder whose worker TaskRunnable's kind 25 drains.
package camera;

public final class SessionHolder {
    public final Worker worker;

    public SessionHolder(Worker worker) {
        this.worker = worker;
    }

    /** Stand-in for the holder's worker. */
    public interface Worker {
        void drain();
    }
}
