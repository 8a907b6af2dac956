// Stand-in for CameraX's SessionConfig.Builder.
package b0;

public final class x1_2 {
}
