// Stand-in for CameraX's ImageProxy: format, width (d), height (a), planes (e), image info (g).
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

    public int a() {
        return height;
    }

    public int d() {
        return width;
    }

    public Plane[] e() {
        return planes;
    }

    public Object g() {
        return info;
    }

    @Override
    public void close() {
        closed = true;
    }

    /** Stand-in for ImageProxy.PlaneProxy: g() is its buffer. */
    public static final class Plane {
        private final ByteBuffer buffer;

        Plane(ByteBuffer buffer) {
            this.buffer = buffer;
        }

        public ByteBuffer g() {
            return buffer;
        }
    }
}
