// Stand-in for androidx.core's ActivityRecreator posted tasks: kind 3 unregisters the watcher again.
package tasks;

import android.app.Application;

public final class IndexedRunnable implements Runnable {
    private final Object target;
    private final int kind;
    private final Object value;

    public IndexedRunnable(Object target, int kind, Object value) {
        this.target = target;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void run() {
        if (kind == 3) {
            ((Application) target).unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) value);
        }
    }
}
