// Stand-in for CameraX's ExifData.Builder.
package c0;

public final class k_2 {
}
