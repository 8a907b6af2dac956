package app.animation;

import static org.junit.Assert.*;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MotionSpecTest {
    @Test
    public void readsTimingsAndValuesOfObjectAnimators() {
        Context context = RuntimeEnvironment.getApplication();
        MotionSpec fadeIn = MotionSpec.fromResource(context, android.R.animator.fade_in);
        AnimationTiming alpha = (AnimationTiming) fadeIn.timings.get("alpha");
        assertEquals(context.getResources().getInteger(android.R.integer.config_mediumAnimTime), alpha.duration);
        assertSame(InterpolatorUtils.accelerateInterpolator, alpha.interpolator);
        assertEquals(List.of(0L, 0, 1), List.of(alpha.delay, alpha.repeatCount, alpha.repeatMode));
        assertNotNull(fadeIn.values.get("alpha"));
        // Equality reads the timings only: fading out takes the same time.
        assertEquals(fadeIn, MotionSpec.fromResource(context, android.R.animator.fade_out));

        ArrayList<Animator> animators = new ArrayList<>(List.of(ObjectAnimator.ofFloat(null, "alpha", 0f, 1f)));
        assertNotEquals(fadeIn, MotionSpec.fromAnimators(animators));
        animators.add(ValueAnimator.ofFloat(0f, 1f));
        assertThrows(IllegalArgumentException.class, () -> MotionSpec.fromAnimators(animators));
    }

    @Test
    public void interpolatesLinearlyAndClampsTheInput() {
        assertEquals(12.5f, InterpolatorUtils.lerp(10, 20, 0.25f), 0);
        assertEquals(25f, InterpolatorUtils.lerp(10, 20, 1.5f), 0);
        assertEquals(50f, InterpolatorUtils.interpolate(0, 100, 10, 20, 15), 0);
        assertEquals(100f, InterpolatorUtils.interpolate(0, 100, 10, 20, 25), 0);
        assertEquals(0f, InterpolatorUtils.interpolate(0, 100, 10, 10, 10), 0);
        assertEquals(2, InterpolatorUtils.lerpInt(0, 3, 0.5f));
        assertEquals(8, InterpolatorUtils.lerpInt(10, 0, 0.25f));
    }
}
