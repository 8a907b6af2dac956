// Stand-in for a capture-callback interface.
package j2;

public interface p_2 {
    void a(o_2 proxy, q_2 result, boolean silentSave);
}
