// Stand-in for material's easing interpolators: hands on to the framework interpolator of the curve
// its callers name (0 accelerate, 1 accelerate-decelerate, DECELERATE_CURVE decelerate).
package interpolator;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public final class EasingInterpolator implements Interpolator {
    public static final int DECELERATE_CURVE = 2;

    private final Interpolator curve;

    public EasingInterpolator(int curve) {
        this.curve = curve == 0 ? new AccelerateInterpolator()
                : curve == DECELERATE_CURVE ? new DecelerateInterpolator() : new AccelerateDecelerateInterpolator();
    }

    @Override
    public float getInterpolation(float input) {
        return curve.getInterpolation(input);
    }
}
