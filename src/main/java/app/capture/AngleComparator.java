/*
 * Sorts float[] points, read as {x, y}, by their atan2 angle around a fixed center, so the order
 * runs from about -π to π.
 */
package app.capture;

import java.util.Comparator;

/** Orders points by their angle around a center point. */
public final class AngleComparator implements Comparator {
    public final float centerX;
    public final float centerY;

    /**
     * The y coordinate comes first and x second, the reverse of the field order.
     */
    public AngleComparator(float centerYValue, float centerXValue) {
        this.centerY = centerYValue;
        this.centerX = centerXValue;
    }

    @Override
    public final int compare(Object first, Object second) {
        float[] left = (float[]) first;
        float[] right = (float[]) second;
        float originY = this.centerY;
        float originX = this.centerX;
        return Double.compare(Math.atan2(left[1] - originY, left[0] - originX), Math.atan2(right[1] - originY, right[0] - originX));
    }
}
