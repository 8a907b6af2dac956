/*
 * Bridges camera events to the activity. Preview state changes enable the capture button and set
 * the status text. For each analyzed frame, the first plane is copied and handed to the marker
 * detector, and the result is posted to the UI thread. Neither path acts while a capture is in
 * progress.
 */
package app.capture;

import android.os.SystemClock;

import androidx.lifecycle.Observer;

import camera.AnalyzedImage;
import camera.FrameAnalyzer;

import com.elnevio.ballistics.ElneVioCameraActivity;

import imaging.ImagePlane;

import java.nio.ByteBuffer;

import preview.PreviewStreamState;

import tasks.ReceiveRunnable;

/**
 * Receives camera preview state changes and analyzed frames for the camera activity.
 *
 * <p>Frame callbacks always close the provided image.
 */
public final class CameraCallbacks implements FrameAnalyzer, Observer {
  public final ElneVioCameraActivity activity;

  /** Creates callbacks for one camera activity. */
  public CameraCallbacks(ElneVioCameraActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onChanged(Object state) {
    PreviewStreamState cameraState = (PreviewStreamState) state;
    // While capturing, the button and text are left as the capture flow set them.
    if (!activity.capturing) {
      boolean streaming = cameraState == PreviewStreamState.STREAMING;
      activity.captureButton.setEnabled(streaming);
      activity.statusText.setText(
          streaming
              ? "Keep the whole sheet and all markers inside the brackets. Tap the target to focus."
              : "Opening camera…");
    }
  }

  @Override
  public void onImageAnalyzed(AnalyzedImage imageProxy) {
    try {
      if (!activity.capturing && !activity.isFinishing()) {
        ImagePlane plane = imageProxy.image.planes()[0];
        ByteBuffer buffer = plane.buffer();
        // Copies the first plane's remaining bytes into a new array; the get call advances the
        // buffer's position.
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        FrameResult result =
            activity.markerDetector.processFrame(
                data,
                imageProxy.width,
                imageProxy.height,
                plane.stride(),
                SystemClock.uptimeMillis());
        // Only the result crosses to the UI thread, where views may be touched.
        activity.runOnUiThread(new ReceiveRunnable(activity, 6, result));
      }
    } catch (Exception e) {
      // A frame that fails to analyze is dropped.
    } finally {
      imageProxy.close();
    }
  }
}
