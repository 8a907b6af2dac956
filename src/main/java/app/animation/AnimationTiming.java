package app.animation;

import android.animation.TimeInterpolator;

import java.util.Objects;

import interpolator.EasingInterpolator;

/**
 * The timing of one animated property in a {@link MotionSpec}: start delay, duration,
 * interpolator, repeat count and repeat mode.
 */
public final class AnimationTiming {
  public long delay;
  public long duration;
  public TimeInterpolator interpolator;
  public int repeatCount;
  public int repeatMode;

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof AnimationTiming)) {
      return false;
    }
    AnimationTiming that = (AnimationTiming) o;
    return delay == that.delay
        && duration == that.duration
        && repeatCount == that.repeatCount
        && repeatMode == that.repeatMode
        && sameInterpolator(interpolator, that.interpolator);
  }

  /**
   * The framework's interpolators define no equality of their own, so they compare by class: two
   * loads of one resource give equal timings. The shared easing instances all have one class and
   * differ by curve, so they compare by instance.
   */
  private static boolean sameInterpolator(TimeInterpolator a, TimeInterpolator b) {
    if (a == b) {
      return true;
    }
    return a != null && b != null && a.getClass() == b.getClass() && !(a instanceof EasingInterpolator);
  }

  @Override
  public int hashCode() {
    return Objects.hash(delay, duration, interpolatorClass(), repeatCount, repeatMode);
  }

  private Class<?> interpolatorClass() {
    return interpolator == null ? null : interpolator.getClass();
  }

  @Override
  public String toString() {
    return "AnimationTiming{delay=" + delay + ", duration=" + duration + ", interpolator="
        + interpolatorClass() + ", repeatCount=" + repeatCount + ", repeatMode=" + repeatMode + "}";
  }
}
