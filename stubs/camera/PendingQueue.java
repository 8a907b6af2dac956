// Stand-in for a CameraX queue of pending items: its lock, the items and their dispatch.
package camera;

import java.util.ArrayList;
import java.util.List;

public class PendingQueue {
    public final Object lock = new Object();
    public final List<Object> pending = new ArrayList<>();

    public void dispatch(List<Object> items) {
    }
}
