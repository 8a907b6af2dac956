// Stand-in for CameraX's ImageProxy: format, width, height, planes and image info.
package z;

import java.nio.ByteBuffer;

public class s0_2 implements AutoCloseable {
    private final int format;
    private final int width;
    private final int height;
    private final Object info;
    private final Plane[] planes;
    public boolean closed;

    public s0_2(int format, int width, int height, Object info, ByteBuffer... buffers) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.info = info;
        planes = new Plane[buffers.length];
        for (int i = 0; i < buffers.length; i++) {
            planes[i] = new Plane(buffers[i]);
        }
    }

    public int getFormat() {
        return format;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public Plane[] getPlanes() {
        return planes;
    }

    public Object getImageInfo() {
        return info;
    }

    @Override
    public void close() {
        // This only sets a flag; CameraX's AndroidImageProxy closes the wrapped framework Image.
        closed = true;
    }

    /** Stand-in for ImageProxy.PlaneProxy: its buffer. */
    public static final class Plane {
        /**
         * Unlike CameraX's PlaneProxy, this keeps no row or pixel stride.
         */
        private final ByteBuffer buffer;

        Plane(ByteBuffer buffer) {
            this.buffer = buffer;
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
