// Stand-in for CameraX's Config.
package b0;

public final class l0_2 {
}
