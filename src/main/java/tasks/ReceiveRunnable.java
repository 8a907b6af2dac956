package tasks;

import app.capture.FrameResult;

import com.elnevio.ballistics.ElneVioCameraActivity;

/** Hands a value to the camera screen on the thread that runs it; kind 6 is an analyzed frame. */
public final class ReceiveRunnable implements Runnable {
    public final ElneVioCameraActivity activity;
    public final int kind;
    public final Object value;

    public ReceiveRunnable(ElneVioCameraActivity activity, int kind, Object value) {
        this.activity = activity;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void run() {
        activity.onFrame((FrameResult) value);
    }
}
