/*
 * Maps a numeric control kind to a camera-screen action. Kind 0 closes the screen and 1 takes a
 * photo. Kinds 2 and 3 flip the auto-capture and light settings, saving each to shared
 * preferences. Any other value closes the screen with an OK result flagged as fallback.
 */
package app.capture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elnevio.ballistics.ElneVioCameraActivity;

/** Routes camera control taps to the capture flow. */
public final class CameraClickListener implements View.OnClickListener {
  public final ElneVioCameraActivity activity;

  public final int kind;

  /**
   * Creates a listener for one control.
   *
   * @param activity camera screen that owns the control
   * @param kind control action to perform
   */
  public CameraClickListener(ElneVioCameraActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    switch (kind) {
      case 0:
        {
          activity.finish();
          break;
        }
      case 1:
        {
          activity.takePhoto();
          break;
        }
      case 2:
        // The flag flips first, so the saved value, the button label and the detector reset all
        // follow the new state; apply writes the preference asynchronously.
        activity.autoCaptureEnabled = !activity.autoCaptureEnabled;
        activity.getSharedPreferences(
                "elnevio-camera", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("auto", activity.autoCaptureEnabled)
            .apply();
        activity.autoCaptureButton.setText(
            activity.autoCaptureEnabled ? "Auto capture: On" : "Auto capture: Off");
        activity.markerDetector.reset();
        break;
      case 3:
        activity.torchOn = !activity.torchOn;
        activity.getSharedPreferences(
                "elnevio-camera", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("torch", activity.torchOn)
            .apply();
        activity.torchButton.setText(activity.torchOn ? "Light: On" : "Light: Off");
        // This runs after torchOn has changed, so it sees the new value.
        activity.updateTorchState();
        activity.markerDetector.reset();
        break;
      default:
        {
          // Reached for any kind outside 0 to 3, returning RESULT_OK with fallback set to true
          // before finishing.
          activity.setResult(
              Activity.RESULT_OK, new Intent().putExtra("fallback", true));
          activity.finish();
        }
    }
  }
}
