// Stand-in for CameraX's TagBundle: b is the empty bundle.
package b0;

public final class h2_2 {
    public static final h2_2 b = new h2_2();
}
