// Stand-in for CameraX's FocusMeteringResult: whether focus succeeded.
package z;

public final class x_2 {
    public final boolean a;

    public x_2(boolean focusSuccessful) {
        this.a = focusSuccessful;
    }
}
