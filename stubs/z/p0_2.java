// Stand-in for CameraX's ImageCaptureException.
package z;

public class p0_2 extends Exception {
    public p0_2(String message, Throwable cause) {
        super(message, cause);
    }
}
