// Stand-in for an image plane: its bytes and the distance between the starts of two rows.
package imaging;

import java.nio.ByteBuffer;

public final class ImagePlane {
    private final ByteBuffer buffer;
    private final int stride;

    public ImagePlane(ByteBuffer buffer, int stride) {
        this.buffer = buffer;
        this.stride = stride;
    }

    public ByteBuffer buffer() {
        return buffer;
    }

    public int stride() {
        return stride;
    }
}
