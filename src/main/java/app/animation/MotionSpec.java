package app.animation;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;

import androidx.collection.SimpleArrayMap;

/**
 * A data container that stores Motion specifications. It maps animation property names to their
 * corresponding set of animation timing parameters (start delay, duration, and interpolator) and
 * values.
 */
public final class MotionSpec {

  /**
   * Both maps are keyed by animator property name: timings to AnimationTiming, values to
   * PropertyValuesHolder arrays.
   */
  public final SimpleArrayMap timings = new SimpleArrayMap(0);
  public final SimpleArrayMap values = new SimpleArrayMap(0);

  /**
   * Creates a {@link MotionSpec} from a compiled animation resource.
   *
   * @param context The Android context used to load the resource.
   * @param id The Animator XML resource ID (res/animator).
   * @return A populated {@link MotionSpec}, or null if the resource cannot be loaded or is
   * invalid.
   */
  public static MotionSpec fromResource(Context context, int id) {
    // Any exception, including the IllegalArgumentException thrown by fromAnimators, is logged
    // here, so callers must handle a null result.
    try {
      Animator animator = AnimatorInflater.loadAnimator(context, id);
      // Only the direct children of a set are read. A nested set is not an ObjectAnimator, so the
      // whole resource is rejected.
      if (animator instanceof AnimatorSet) {
        return fromAnimators(((AnimatorSet) animator).getChildAnimations());
      }
      if (animator != null) {
        ArrayList<Animator> animators = new ArrayList<>();
        animators.add(animator);
        return fromAnimators(animators);
      }
    } catch (Exception e) {
      Log.w("MotionSpec", "Can't load animation resource ID #0x" + Integer.toHexString(id), e);
    }
    return null;
  }

  /**
   * Parses a list of Android ObjectAnimators and constructs a {@link MotionSpec}.
   *
   * @param objectAnimators The list of {@link Animator} instances.
   * @return A new instance of {@link MotionSpec} containing the parsed parameters.
   */
  public static MotionSpec fromAnimators(ArrayList<Animator> objectAnimators) {
    MotionSpec motionSpec = new MotionSpec();
    int count = objectAnimators.size();
    for (int i = 0; i < count; i++) {
      Animator animator = objectAnimators.get(i);
      // One non-ObjectAnimator rejects the whole list, so no partially filled spec is returned.
      if (!(animator instanceof ObjectAnimator)) {
        throw new IllegalArgumentException("Animator must be an ObjectAnimator: " + animator);
      }
      ObjectAnimator objectAnimator = (ObjectAnimator) animator;
      String propertyName = objectAnimator.getPropertyName();
      PropertyValuesHolder[] propertyValuesHolders = objectAnimator.getValues();
      motionSpec.values.put(propertyName, propertyValuesHolders);

      String propertyName2 = objectAnimator.getPropertyName();
      long startDelay = objectAnimator.getStartDelay();
      long duration = objectAnimator.getDuration();
      TimeInterpolator interpolator = objectAnimator.getInterpolator();
      // A missing interpolator is treated as accelerate-decelerate. The three framework types are
      // swapped for the shared easing instances, and any other interpolator is kept as it is.
      if (interpolator instanceof AccelerateDecelerateInterpolator || interpolator == null) {
        interpolator = InterpolatorUtils.accelerateDecelerateInterpolator;
      } else if (interpolator instanceof AccelerateInterpolator) {
        interpolator = InterpolatorUtils.accelerateInterpolator;
      } else if (interpolator instanceof DecelerateInterpolator) {
        interpolator = InterpolatorUtils.decelerateInterpolator;
      }
      AnimationTiming timing = new AnimationTiming();
      timing.repeatCount = 0; // Start with zero repeat count
      timing.repeatMode = ValueAnimator.RESTART; // Start with restart repeat mode
      timing.delay = startDelay;
      timing.duration = duration;
      timing.interpolator = interpolator;
      timing.repeatCount = objectAnimator.getRepeatCount();
      timing.repeatMode = objectAnimator.getRepeatMode();
      motionSpec.timings.put(propertyName2, timing);
    }
    return motionSpec;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof MotionSpec)) {
      return false;
    }
    MotionSpec that = (MotionSpec) o;
    // Equality and hashCode use only timings. Two specs that differ only in values compare equal,
    // which keeps equals consistent with hashCode.
    return timings.equals(that.timings);
  }

  @Override
  public int hashCode() {
    return timings.hashCode();
  }

  @Override
  public String toString() {
    return "\n"
        + MotionSpec.class.getName()
        + "{"
        + Integer.toHexString(System.identityHashCode(this))
        + " timings: "
        + timings
        + "}\n";
  }
}
