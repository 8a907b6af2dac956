package app.capture;

/** What one analyzed preview frame showed of the target sheet. */
public final class FrameResult {
    /** Marker centres in frame pixels, each x then y, ordered by angle around their centroid. */
    public final float[][] markers;
    /** All four markers were found and every one lies inside the brackets. */
    public final boolean inside;
    /** Inside, and the markers have held still long enough for auto capture. */
    public final boolean steady;

    public FrameResult(float[][] markers, boolean inside, boolean steady) {
        this.markers = markers;
        this.inside = inside;
        this.steady = steady;
    }
}
