package app.capture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the target sheet's four dark corner markers in a frame's luminance plane and tells
 * whether they sit inside the brackets that DocumentFrameView draws, and whether they have held
 * still long enough for auto capture.
 */
public final class MarkerDetector {
    /** Cells along the frame's longer edge in the analysis grid. */
    static final int GRID = 160;
    /** How long the markers must hold still before auto capture fires. */
    static final long STEADY_MILLIS = 1000;
    /** The farthest a marker may move between frames, as a share of the frame's longer edge. */
    static final float STILL = 0.015f;

    private float[][] previous;
    private long steadySince = -1;

    public synchronized FrameResult processFrame(byte[] luma, int width, int height, int rowStride, long uptimeMillis) {
        float[][] markers = findMarkers(luma, width, height, rowStride);
        boolean inside = markers.length == 4;
        for (float[] marker : markers) inside &= insideBrackets(marker[0], marker[1], width, height);
        if (!inside) {
            reset();
            return new FrameResult(markers, false, false);
        }
        float limit = STILL * Math.max(width, height);
        boolean still = previous != null;
        for (int i = 0; still && i < 4; i++) {
            still = Math.hypot(markers[i][0] - previous[i][0], markers[i][1] - previous[i][1]) <= limit;
        }
        if (!still) steadySince = uptimeMillis;
        previous = markers;
        return new FrameResult(markers, true, uptimeMillis - steadySince >= STEADY_MILLIS);
    }

    /** Forgets the steadiness so far, after a control changed or a capture failed. */
    public synchronized void reset() {
        previous = null;
        steadySince = -1;
    }

    /** The brackets of DocumentFrameView: a letter sheet at 88% of the 3:4 or 4:3 frame. */
    static boolean insideBrackets(float x, float y, int width, int height) {
        float frameHeight = height * 0.88f;
        float frameWidth = frameHeight * 8.5f / 11f;
        if (frameWidth > width * 0.88f) {
            frameWidth = width * 0.88f;
            frameHeight = frameWidth * 11f / 8.5f;
        }
        float left = (width - frameWidth) / 2f;
        float top = (height - frameHeight) / 2f;
        return x >= left && x <= left + frameWidth && y >= top && y <= top + frameHeight;
    }

    /**
     * Dark, filled, roughly square blobs of marker size on a sampling grid, the four largest kept
     * and ordered by angle around their centroid.
     */
    static float[][] findMarkers(byte[] luma, int width, int height, int rowStride) {
        int step = Math.max(1, Math.max(width, height) / GRID);
        int gridWidth = width / step;
        int gridHeight = height / step;
        int[] cells = new int[gridWidth * gridHeight];
        long sum = 0;
        for (int gy = 0; gy < gridHeight; gy++) {
            for (int gx = 0; gx < gridWidth; gx++) {
                int value = luma[gy * step * rowStride + gx * step] & 0xff;
                cells[gy * gridWidth + gx] = value;
                sum += value;
            }
        }
        int threshold = (int) (sum / Math.max(1, cells.length)) / 2;
        int minArea = Math.max(4, cells.length / 5000);
        int maxArea = cells.length / 50;
        boolean[] seen = new boolean[cells.length];
        int[] queue = new int[cells.length];
        List<float[]> found = new ArrayList<>();
        for (int start = 0; start < cells.length; start++) {
            if (seen[start] || cells[start] >= threshold) continue;
            int head = 0, tail = 0, minX = gridWidth, minY = gridHeight, maxX = 0, maxY = 0;
            long sumX = 0, sumY = 0;
            seen[start] = true;
            queue[tail++] = start;
            while (head < tail) {
                int cell = queue[head++];
                int x = cell % gridWidth, y = cell / gridWidth;
                sumX += x;
                sumY += y;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                int[] neighbours = {x > 0 ? cell - 1 : -1, x < gridWidth - 1 ? cell + 1 : -1,
                        y > 0 ? cell - gridWidth : -1, y < gridHeight - 1 ? cell + gridWidth : -1};
                for (int next : neighbours) {
                    if (next >= 0 && !seen[next] && cells[next] < threshold) {
                        seen[next] = true;
                        queue[tail++] = next;
                    }
                }
            }
            int boxWidth = maxX - minX + 1, boxHeight = maxY - minY + 1;
            boolean square = boxWidth <= 2 * boxHeight && boxHeight <= 2 * boxWidth;
            boolean filled = tail * 10 >= boxWidth * boxHeight * 6;
            if (tail >= minArea && tail <= maxArea && square && filled) {
                found.add(new float[] {(sumX / (float) tail + 0.5f) * step, (sumY / (float) tail + 0.5f) * step, tail});
            }
        }
        found.sort((first, second) -> Float.compare(second[2], first[2]));
        float[][] markers = new float[Math.min(4, found.size())][];
        float centerX = 0, centerY = 0;
        for (int i = 0; i < markers.length; i++) {
            markers[i] = new float[] {found.get(i)[0], found.get(i)[1]};
            centerX += markers[i][0] / markers.length;
            centerY += markers[i][1] / markers.length;
        }
        Arrays.sort(markers, new AngleComparator(centerY, centerX));
        return markers;
    }
}
