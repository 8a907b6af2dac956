// Stand-in for CameraX's Camera2CameraImpl.InternalState: the states are plain numbers here.
package camera;

public final class CameraStates {
    public static int index(int state) {
        return state;
    }

    public static String describe(int state) {
        return String.valueOf(state);
    }
}
