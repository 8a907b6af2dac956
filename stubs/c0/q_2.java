// Stand-in for CameraX's TransformUtils: rotation helpers and the rotating rect-to-rect matrix,
// built with the framework's Matrix.
package c0;

import android.graphics.Matrix;
import android.graphics.RectF;

public final class q_2 {
    private static final RectF NORMALIZED = new RectF(-1, -1, 1, 1);

    /** The matrix that maps source onto target, turned by the rotation and mirrored if asked. */
    public static Matrix getRectToRect(RectF source, RectF target, int rotationDegrees, boolean mirroring) {
        Matrix matrix = new Matrix();
        matrix.setRectToRect(source, NORMALIZED, Matrix.ScaleToFit.FILL);
        matrix.postRotate(rotationDegrees);
        if (mirroring) {
            matrix.postScale(-1, 1);
        }
        Matrix toTarget = new Matrix();
        toTarget.setRectToRect(NORMALIZED, target, Matrix.ScaleToFit.FILL);
        matrix.postConcat(toTarget);
        return matrix;
    }

    public static boolean is90or270(int rotationDegrees) {
        return rotationDegrees == 90 || rotationDegrees == 270;
    }

    public static int within360(int rotationDegrees) {
        return (rotationDegrees % 360 + 360) % 360;
    }
}
