// Stand-in for CameraX's no-op CameraCapturePipeline.
package b0;

public final class u_2 {
}
