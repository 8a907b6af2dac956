// Stand-in for CameraX's DeviceQuirks: a is this device's list, which holds no quirk.
package g0;

public final class b_2 {
    public static final b_2 a = new b_2();

    public Object b(Class<?> quirkClass) {
        return null;
    }
}
