package app.animation;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import interpolator.EasingInterpolator;

/**
 * Shared interpolator instances and helper methods for animation math.
 */
public abstract class InterpolatorUtils {

  /** Easing used in place of accelerate-decelerate and unset interpolators. */
  public static final EasingInterpolator accelerateDecelerateInterpolator =
      new EasingInterpolator(1);

  /** Easing used in place of accelerate interpolators. */
  public static final EasingInterpolator accelerateInterpolator = new EasingInterpolator(0);

  /** Easing used in place of decelerate interpolators. */
  public static final EasingInterpolator decelerateInterpolator =
      new EasingInterpolator(EasingInterpolator.DECELERATE_CURVE);

  /** A linear interpolator for animations that require a constant rate of change. */
  public static final LinearInterpolator linearInterpolator = new LinearInterpolator();

  static {
    new DecelerateInterpolator();
  }

  /**
   * Performs linear interpolation between a start and an end point.
   *
   * @param a The start value.
   * @param b The end value.
   * @param fraction The fraction progress value (typically 0.0 to 1.0).
   * @return The interpolated value.
   */
  public static float lerp(float a, float b, float fraction) {
    // A fraction outside 0 to 1 extrapolates instead of clamping. For example, lerp(10, 20, 0.25)
    // is 12.5 and lerp(10, 20, 1.5) is 25.
    return a + fraction * (b - a);
  }

  /**
   * Interpolates a value based on an input range.
   *
   * @param start The target start value.
   * @param end The target end value.
   * @param inputStart The lower bound of the input progress range.
   * @param inputEnd The upper bound of the input progress range.
   * @param value The current progress value within the input range.
   * @return The mapped and interpolated value.
   */
  public static float interpolate(
      float start, float end, float inputStart, float inputEnd, float value) {
    // Values outside the input range are clamped before dividing. If inputStart equals inputEnd,
    // every value returns early, so the range width is never divided by zero.
    if (value <= inputStart) {
      return start;
    }
    if (value >= inputEnd) {
      return end;
    }
    // For example, interpolate(0, 100, 10, 20, 15) maps 15 to fraction 0.5 and returns 50.
    return lerp(start, end, (value - inputStart) / (inputEnd - inputStart));
  }

  /**
   * Integer version of linear interpolation.
   *
   * @param a The start value.
   * @param b The end value.
   * @param fraction The fraction progress value (typically 0.0 to 1.0).
   * @return The interpolated value cast to an integer.
   */
  public static int lerpInt(int a, int b, float fraction) {
    // Only the offset is rounded, and halves round up. For example, lerpInt(0, 3, 0.5) is 0 +
    // round(1.5) = 2.
    return a + Math.round(fraction * (b - a));
  }
}
