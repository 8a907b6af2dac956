// Stand-in for CameraX's ImageProxy: one YUV frame whose first plane is the luminance.
package camera;

import imaging.ImagePlane;

public final class AnalyzedImage {
    public final int width;
    public final int height;
    public final Planes image;
    public boolean closed;

    public AnalyzedImage(int width, int height, ImagePlane... planes) {
        this.width = width;
        this.height = height;
        this.image = new Planes(planes);
    }

    public void close() {
        closed = true;
    }

    /** Stand-in for the media Image behind the proxy. */
    public static final class Planes {
        private final ImagePlane[] planes;

        Planes(ImagePlane[] planes) {
            this.planes = planes;
        }

        public ImagePlane[] planes() {
            return planes;
        }
    }
}
