// Stand-in for CameraX's Camera2CameraImpl: the state, error and flags that TaskRunnable reads, and
// the open, resume and close calls it makes (a camera device would act on them).
package camera;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CameraController {
    public int state;
    public int errorCode;
    public boolean configAndCloseRequested;
    public boolean configAndCloseActive;
    public final List<Object> pendingSessions = new ArrayList<>();
    public ErrorHandler errorHandler;

    public void tryOpen(boolean fromScheduledReopen) {
    }

    public void tryForceOpen(boolean fromScheduledReopen) {
    }

    public void resume() {
    }

    public void finishClose() {
    }

    public void log(Throwable error, String message) {
        Log.d("Camera2CameraImpl", message, error);
    }

    public static String errorName(int errorCode) {
        return "ERROR_" + errorCode;
    }

    /** Stand-in for the controller's error handling. */
    public interface ErrorHandler {
        void handle();
    }
}
