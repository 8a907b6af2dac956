// Stand-in for CameraX's CameraXExecutors.directExecutor.
package c0;

import java.util.concurrent.Executor;

public final class p_2 {
    public static Executor r() {
        return Runnable::run;
    }
}
