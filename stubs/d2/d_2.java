// Stand-in for the profile installer's diagnostic callback.
package d2;

public interface d_2 {
    void H();
}
