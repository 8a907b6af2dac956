package app.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MarkerDetectorTest {
    static final int WIDTH = 300;
    static final int HEIGHT = 400;
    static final int STRIDE = 320;

    /** A dark table, a white sheet moved right by shift, and dark corner markers; row padding is black. */
    static byte[] frame(int shift, boolean markers) {
        byte[] luma = new byte[STRIDE * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int value = x >= 40 + shift && x < 260 + shift && y >= 60 && y < 340 ? 250 : 70;
                for (int[] corner : new int[][] {{56, 76}, {244, 76}, {244, 324}, {56, 324}}) {
                    if (markers && Math.abs(x + 0.5 - corner[0] - shift) <= 8 && Math.abs(y + 0.5 - corner[1]) <= 8) value = 0;
                }
                luma[y * STRIDE + x] = (byte) value;
            }
        }
        return luma;
    }

    static FrameResult process(MarkerDetector detector, int shift, long time) {
        return detector.processFrame(frame(shift, true), WIDTH, HEIGHT, STRIDE, time);
    }

    @Test
    public void findsTheFourMarkersInsideTheBracketsOrderedAroundTheirCentre() {
        FrameResult result = process(new MarkerDetector(), 0, 0);
        assertTrue(result.inside);
        float[][] expected = {{56, 76}, {244, 76}, {244, 324}, {56, 324}};
        for (int i = 0; i < 4; i++) assertArrayEquals(expected[i], result.markers[i], 2f);
    }

    @Test
    public void aMarkerPastTheBracketsOrMissingMarkersAreNotInside() {
        FrameResult shifted = process(new MarkerDetector(), -45, 0);
        assertEquals(4, shifted.markers.length);
        assertFalse(shifted.inside);
        FrameResult blank = new MarkerDetector().processFrame(frame(0, false), WIDTH, HEIGHT, STRIDE, 0);
        assertEquals(0, blank.markers.length);
        assertFalse(blank.inside);
    }

    @Test
    public void steadyOnceTheMarkersHoldStillLongEnoughAndResetStartsOver() {
        MarkerDetector detector = new MarkerDetector();
        assertFalse(process(detector, 0, 0).steady);
        assertFalse(process(detector, 0, 999).steady);
        assertTrue(process(detector, 0, 1000).steady);
        // A move of more than 1.5% of the long edge (6 px here) starts the wait again.
        assertFalse(process(detector, 10, 1100).steady);
        assertTrue(process(detector, 10, 2100).steady);
        detector.reset();
        assertFalse(process(detector, 10, 2200).steady);
        assertFalse(process(detector, 10, 3100).steady);
        assertTrue(process(detector, 10, 3200).steady);
    }
}
