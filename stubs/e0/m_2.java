// Stand-in for CameraX's immediate null future.
package e0;

public final class m_2 {
    public static final v3.a_2 P = k_2.c(null);
}
