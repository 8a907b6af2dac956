// Stand-in for the profile installer's result callback.
package e5;

public interface b0_2 {
    void N(int resultCode, Object resultData);
}
