// Stand-in for a CameraX value handed to the camera control.
package z;

public final class n0_2 {
}
