// Stand-in for CameraX's FocusMeteringAction.
package z;

public final class w_2 {
}
